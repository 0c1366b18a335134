/*
 * Holds one row of the performance ranking with all values kept as page text, so the row can show
 * them without reformatting. It implements Parcelable so a row can travel in an Intent or Bundle.
 * writeToParcel and CREATOR form a pair that must stay in step.
 */
package com.myapp.downloader.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the performance ranking page, as scraped text (rank, accuracy, play count and pp
 * keep the page's formatting). flag is the country flag image name without ".gif", e.g. "de".
 */
public class Performance implements Parcelable {

	private String rank;
	private String flag;
	private String userName;
	/**
	 * The only numeric field, so it is written with writeInt and read with readInt; the other six
	 * fields use strings.
	 */
	private int userId;
	private String accuracy;
	private String playCount;
	private String pp;

	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}
	public String getPlayCount() {
		return playCount;
	}
	public void setPlayCount(String playCount) {
		this.playCount = playCount;
	}
	public String getPp() {
		return pp;
	}
	public void setPp(String pp) {
		this.pp = pp;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the values back in this order.
		dest.writeString(rank);
		dest.writeString(flag);
		dest.writeString(userName);
		dest.writeInt(userId);
		dest.writeString(accuracy);
		dest.writeString(playCount);
		dest.writeString(pp);
	}
	/**
	 * Rebuilds a row through the setters in exactly the write order. Swapping two readString calls
	 * would not fail, but would silently put one field's text into another.
	 */
	public static final Parcelable.Creator<Performance> CREATOR = new Creator<Performance>() {

		// Used by the framework when a Performance[] is unparcelled.
		@Override
		public Performance[] newArray(int size) {
			return new Performance[size];
		}

		@Override
		public Performance createFromParcel(Parcel source) {
			Performance performance = new Performance();
			performance.setRank(source.readString());
			performance.setFlag(source.readString());
			performance.setUserName(source.readString());
			performance.setUserId(source.readInt());
			performance.setAccuracy(source.readString());
			performance.setPlayCount(source.readString());
			performance.setPp(source.readString());
			return performance;
		}
	};
}
