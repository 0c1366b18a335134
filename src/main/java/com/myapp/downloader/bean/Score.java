/*
 * Mutable holder for one score from the get_scores API, set field by field by ScoresActivity and
 * read by ScoreListAdapter to build a list row. No value is validated, and any field left unset
 * keeps Java's default of 0 or null.
 */
package com.myapp.downloader.bean;

/**
 * One entry of the get_scores API, filled field by field by ScoresActivity.
 */
public class Score {

	/**
	 * Kept as a long, and shown with digit grouping in the scores list, e.g. "Score: 808,020".
	 */
	private long score;
	private String userName;
	private int maxcombo;
	/**
	 * The 300, 100, 50 and miss counts feed the row's accuracy figure and its "300:… 100:… 50:…
	 * Miss:…" line.
	 */
	private int count50;
	private int count100;
	private int count300;
	private int countmiss;
	private int countkatu;
	private int countgeki;
	private int perfect;
	/**
	 * Bit mask of enabled mods; ScoreListAdapter turns it into names, e.g. 1|2|4096|32768 gives
	 * "NF,EZ,SO,4k" and 0 gives "" and "None".
	 */
	private int enabledMods;
	private int userId;
	/**
	 * Shown as the API sent it, e.g. "2017-09-30 08:54:30".
	 */
	private String date;
	/**
	 * Rank letter such as "A" or "S"; the row picks its rank image from it.
	 */
	private String rank;

	public long getScore() {
		return score;
	}
	public void setScore(long score) {
		this.score = score;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public int getMaxcombo() {
		return maxcombo;
	}
	public void setMaxcombo(int maxcombo) {
		this.maxcombo = maxcombo;
	}
	public int getCount50() {
		return count50;
	}
	public void setCount50(int count50) {
		this.count50 = count50;
	}
	public int getCount100() {
		return count100;
	}
	public void setCount100(int count100) {
		this.count100 = count100;
	}
	public int getCount300() {
		return count300;
	}
	public void setCount300(int count300) {
		this.count300 = count300;
	}
	public int getCountmiss() {
		return countmiss;
	}
	public void setCountmiss(int countmiss) {
		this.countmiss = countmiss;
	}
	public void setCountkatu(int countkatu) {
		this.countkatu = countkatu;
	}
	public void setCountgeki(int countgeki) {
		this.countgeki = countgeki;
	}
	public void setPerfect(int perfect) {
		this.perfect = perfect;
	}
	public int getEnabledMods() {
		return enabledMods;
	}
	public void setEnabledMods(int enabledMods) {
		this.enabledMods = enabledMods;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getRank() {
		return rank;
	}
	public void setRank(String rank) {
		this.rank = rank;
	}
}
