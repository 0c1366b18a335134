/*
 * Eight rank constants; their ordinals follow this declared order.
 */
package com.myapp.downloader.bean;

public enum Rank {
	A,B,C,D,S,SH,X,XH;
}
