/*
 * Mutable player record that can be filled from get_user or can carry only an id and name. It
 * implements Parcelable so it can be passed between activities. writeToParcel writes all sixteen
 * fields in a fixed order, and CREATOR reads them back in that same order. Fields that were never
 * set go through the parcel as 0 or null.
 */
package com.myapp.downloader.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player as the get_user API returns it (UserActivity fills it field by field), or just id and
 * name for a followed player. No equals or hashCode: lists remove by identity.
 */
public class User implements Parcelable {

	private int userId;
	private String userName;
	private int count300;
	private int count100;
	private int count50;
	private int playcount;
	/**
	 * Ranked and total score are longs, so the parcel code uses writeLong and readLong for them;
	 * an int read there would shift every later field.
	 */
	private long rankedScore;
	private long totalScore;
	private int ppRank;
	/**
	 * Level, pp and accuracy are doubles; the parcel must use writeDouble and readDouble for these
	 * three.
	 */
	private double level;
	private double ppRaw;
	private double accuracy;
	private int countRankSS;
	private int countRankS;
	private int countRankA;
	/**
	 * Country as the API gives it; a followed player with only id and name leaves it null, and a
	 * null string survives the parcel.
	 */
	private String country;

	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	/**
	 * The three hit counts have setters but no getters, so only the parcel code reads them back.
	 */
	public void setCount300(int count300) {
		this.count300 = count300;
	}
	public void setCount100(int count100) {
		this.count100 = count100;
	}
	public void setCount50(int count50) {
		this.count50 = count50;
	}
	public int getPlaycount() {
		return playcount;
	}
	public void setPlaycount(int playcount) {
		this.playcount = playcount;
	}
	public long getRankedScore() {
		return rankedScore;
	}
	public void setRankedScore(long rankedScore) {
		this.rankedScore = rankedScore;
	}
	public long getTotalScore() {
		return totalScore;
	}
	public void setTotalScore(long totalScore) {
		this.totalScore = totalScore;
	}
	public int getPpRank() {
		return ppRank;
	}
	public void setPpRank(int ppRank) {
		this.ppRank = ppRank;
	}
	public double getLevel() {
		return level;
	}
	public void setLevel(double level) {
		this.level = level;
	}
	public double getPpRaw() {
		return ppRaw;
	}
	public void setPpRaw(double ppRaw) {
		this.ppRaw = ppRaw;
	}
	public double getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}
	public int getCountRankSS() {
		return countRankSS;
	}
	public void setCountRankSS(int countRankSS) {
		this.countRankSS = countRankSS;
	}
	public int getCountRankS() {
		return countRankS;
	}
	public void setCountRankS(int countRankS) {
		this.countRankS = countRankS;
	}
	public int getCountRankA() {
		return countRankA;
	}
	public void setCountRankA(int countRankA) {
		this.countRankA = countRankA;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Writes sixteen values: ints, longs, doubles and two strings, in declaration order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the values back in this order.
		dest.writeInt(userId);
		dest.writeString(userName);
		dest.writeInt(count300);
		dest.writeInt(count100);
		dest.writeInt(count50);
		dest.writeInt(playcount);
		dest.writeLong(rankedScore);
		dest.writeLong(totalScore);
		dest.writeInt(ppRank);
		dest.writeDouble(level);
		dest.writeDouble(ppRaw);
		dest.writeDouble(accuracy);
		dest.writeInt(countRankSS);
		dest.writeInt(countRankS);
		dest.writeInt(countRankA);
		dest.writeString(country);
	}
	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

		// Assigns the private fields directly, which works because CREATOR is nested in User. This
		// also restores the hit counts that have no getters.
		@Override
		public User createFromParcel(Parcel source) {
			User user = new User();
			user.userId = source.readInt();
			user.userName = source.readString();
			user.count300 = source.readInt();
			user.count100 = source.readInt();
			user.count50 = source.readInt();
			user.playcount = source.readInt();
			user.rankedScore = source.readLong();
			user.totalScore = source.readLong();
			user.ppRank = source.readInt();
			user.level = source.readDouble();
			user.ppRaw = source.readDouble();
			user.accuracy = source.readDouble();
			user.countRankSS = source.readInt();
			user.countRankS = source.readInt();
			user.countRankA = source.readInt();
			user.country = source.readString();
			return user;
		}
	};
}
