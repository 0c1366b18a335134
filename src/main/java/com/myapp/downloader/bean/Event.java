/*
 * Carries one event entry (display HTML, beatmap and beatmap-set ids, a date string and an integer
 * factor) so it can be handed between Android components in a Parcel. writeToParcel and CREATOR
 * write and read the same five fields in the same order.
 */
package com.myapp.downloader.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

	private String displayHtml;
	private int beatmapId;
	private int beatmapSetId;
	private String date;
	private int epicfactor;
	public String getDisplayHtml() {
		return displayHtml;
	}
	public void setDisplayHtml(String displayHtml) {
		this.displayHtml = displayHtml;
	}
	public int getBeatmapId() {
		return beatmapId;
	}
	public void setBeatmapId(int beatmapId) {
		this.beatmapId = beatmapId;
	}
	public int getBeatmapSetId() {
		return beatmapSetId;
	}
	public void setBeatmapSetId(int beatmapSetId) {
		this.beatmapSetId = beatmapSetId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	public int getEpicfactor() {
		return epicfactor;
	}
	public void setEpicfactor(int epicfactor) {
		this.epicfactor = epicfactor;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order identical to the reads in createFromParcel, or every later field is read
		// at the wrong position.
		dest.writeString(displayHtml);
		dest.writeInt(beatmapId);
		dest.writeInt(beatmapSetId);
		dest.writeString(date);
		dest.writeInt(epicfactor);
	}
	public static final Parcelable.Creator<Event> CREATOR = new Creator<Event>() {
		
		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
		
		@Override
		public Event createFromParcel(Parcel source) {
			// Builds the object with the default constructor, then fills it through setters.
			Event event = new Event();
			event.setDisplayHtml(source.readString());
			event.setBeatmapId(source.readInt());
			event.setBeatmapSetId(source.readInt());
			event.setDate(source.readString());
			event.setEpicfactor(source.readInt());
			return event;
		}
	};
}
