/*
 * Plain holder for one row on a player's profile lists, filled by setters while the page is
 * scraped and read back by BestPerformanceAdapter. No field is checked or converted, so each value
 * is kept exactly as the page gave it.
 */
package com.myapp.downloader.bean;

/**
 * One best-performance or first-place row scraped from a profile page. time is already
 * formatted for display and weight holds HTML.
 */
public class BeatmapTopRank {

	private int beatmapId;
	/**
	 * Path of the rank image, e.g. "/images/SH_small.png"; BestPerformanceAdapter picks a drawable
	 * from it and falls back to a picture icon for unknown ones such as the F image.
	 */
	private String imgSource;
	private String title;
	private String link;
	private String time;
	private String pp;
	private String weight;

	public int getBeatmapId() {
		return beatmapId;
	}
	public void setBeatmapId(int beatmapId) {
		this.beatmapId = beatmapId;
	}
	public String getImgSource() {
		return imgSource;
	}
	public void setImgSource(String imgSource) {
		this.imgSource = imgSource;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPp() {
		return pp;
	}
	public void setPp(String pp) {
		this.pp = pp;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
}
