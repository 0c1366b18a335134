/*
 * Holds one beatmap's listing metadata together with its local download state and option flags, so
 * one object can be passed between Android components or stored. It can cross process or component
 * boundaries in two ways: Java serialization, or a Parcel, where writeToParcel writes the fields
 * and CREATOR reads them back in the same order. Equality and hashing use only the id, so two
 * copies of the same beatmap in different download states count as the same entry in sets, maps
 * and list lookups.
 */
package com.myapp.downloader.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Beatmap implements Parcelable, Serializable {
	/**
	 * Java serialization compares this value when reading; changing it makes instances serialized
	 * earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	private int id;
	private String artist;
	private String title;
	private String source;
	private int creatorId;
	private String creator;
	private int status;
    private String date;
    private int genre;
    private String titleUnicode;
    private String artistUnicode;
    private String thumbnail;
    private int downloads;
    private double bpm;
    private String mode;
    
    /**
     * Stored and parceled as a plain int; no meaning for its values is defined in this class.
     */
    private int downloadState;
    private boolean isDownloaded;
    private long totalSize;   
    /**
     * Public and without a setter, so callers write it directly; it is parceled just before
     * totalSize.
     */
    public long downloadSize;
    private boolean pauseResumeSupport;
    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR always starts with this at false.
     */
    public  boolean isSwitchingState = false;
    private boolean isFixBug;
    private boolean isClearVideoBG;
    private boolean isClearSkin;
    
    
    public boolean isPauseResumeSupport() {
		return pauseResumeSupport;
	}

	public void setPauseResumeSupport(boolean pauseResumeSupport) {
		this.pauseResumeSupport = pauseResumeSupport;
	}

	public boolean isFixBug() {
		return isFixBug;
	}

	public void setFixBug(boolean isFixBug) {
		this.isFixBug = isFixBug;
	}

	public boolean isClearVideoBG() {
		return isClearVideoBG;
	}

	public void setClearVideoBG(boolean isClearVideoBG) {
		this.isClearVideoBG = isClearVideoBG;
	}

	public boolean isClearSkin() {
		return isClearSkin;
	}

	public void setClearSkin(boolean isClearSkin) {
		this.isClearSkin = isClearSkin;
	}

	public double getBpm() {
		return bpm;
	}

	public void setBpm(double bpm) {
		this.bpm = bpm;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getGenre() {
		return genre;
	}

	public void setGenre(int genre) {
		this.genre = genre;
	}

	public String getTitleUnicode() {
		return titleUnicode;
	}

	public void setTitleUnicode(String titleUnicode) {
		this.titleUnicode = titleUnicode;
	}

	public String getArtistUnicode() {
		return artistUnicode;
	}

	public void setArtistUnicode(String artistUnicode) {
		this.artistUnicode = artistUnicode;
	}

	public int getDownloads() {
		return downloads;
	}

	public void setDownloads(int downloads) {
		this.downloads = downloads;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	@Override
	public int describeContents() {
		// Returns 0 because none of the written fields is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel exactly; inserting,
		// removing or swapping a field on one side only shifts every later read, e.g. swapping bpm
		// and creatorId would read the double's bytes as an int.
		dest.writeInt(id);
		dest.writeString(artist);
		dest.writeString(source);
		dest.writeInt(creatorId);
		dest.writeDouble(bpm);
		dest.writeString(mode);
		dest.writeString(creator);
		dest.writeString(title);
		dest.writeString(date);
		dest.writeInt(status);
		dest.writeInt(genre);
		dest.writeString(titleUnicode);
		dest.writeString(artistUnicode);
		dest.writeInt(downloads);
		dest.writeString(thumbnail);
		dest.writeInt(downloadState);
		dest.writeLong(downloadSize);
		dest.writeLong(totalSize);
		// Each boolean takes one byte, 1 for true and 0 for false; the reader treats any non-zero
		// byte as true.
		dest.writeByte((byte) (isDownloaded ? 1 : 0));
		dest.writeByte((byte) (isFixBug ? 1 : 0));
		dest.writeByte((byte) (isClearVideoBG ? 1 : 0));
		dest.writeByte((byte) (isClearSkin ? 1 : 0));
		dest.writeByte((byte) (pauseResumeSupport ? 1 : 0));
	}

	/**
	 * Android locates this through the public static field named CREATOR when it rebuilds a
	 * Beatmap from a Parcel.
	 */
	public static final Parcelable.Creator<Beatmap> CREATOR = new Creator<Beatmap>() {
		
		@Override
		public Beatmap[] newArray(int size) {
			return new Beatmap[size];
		}
		
		@Override
		public Beatmap createFromParcel(Parcel source) {
			// Starts from the default constructor and fills fields through setters in the same
			// sequence as writeToParcel.
			Beatmap beatmap = new Beatmap();
			beatmap.setId(source.readInt());
			beatmap.setArtist(source.readString());
			beatmap.setSource(source.readString());
			beatmap.setCreatorId(source.readInt());
			beatmap.setBpm(source.readDouble());
			beatmap.setMode(source.readString());
			beatmap.setCreator(source.readString());
			beatmap.setTitle(source.readString());
			beatmap.setDate(source.readString());
			beatmap.setStatus(source.readInt());
			beatmap.setGenre(source.readInt());
			beatmap.setTitleUnicode(source.readString());
			beatmap.setArtistUnicode(source.readString());
			beatmap.setDownloads(source.readInt());
			beatmap.setThumbnail(source.readString());
			beatmap.setDownloadState(source.readInt());
			// Assigned directly because downloadSize has no setter.
			beatmap.downloadSize = source.readLong();
			beatmap.setTotalSize(source.readLong());
			beatmap.setDownloaded(source.readByte() != 0);
			beatmap.setFixBug(source.readByte() != 0);
			beatmap.setClearVideoBG(source.readByte() != 0);
			beatmap.setClearSkin(source.readByte() != 0);
			beatmap.setPauseResumeSupport(source.readByte() != 0);
			return beatmap;
		}
	};
	
	@Override
	public boolean equals(Object o) {
		// Only the id is compared: two Beatmaps with id 7 but different titles or download states
		// are equal.
		if (this == o) return true;
		if (o == null ) return false;
		if (!(o instanceof Beatmap)) return false;
		
		Beatmap b2 = (Beatmap)o;
		if (b2.getId() != getId()) return false;
		
		return true;
	}
	
	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashing consistent with equals; id 42 hashes to 42.
		return getId();
	}
}
