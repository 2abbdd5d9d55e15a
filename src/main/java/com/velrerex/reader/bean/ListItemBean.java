/*
 * Holds the views of one book list row, such as Chinese, English and plain name, author, cover and
 * an image above it, progress and download progress bars, price button, state and intro text,
 * alongside the row's long book id.
 */
package com.velrerex.reader.bean;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListItemBean {
	public long bookId;
	public TextView zhBookName;
	public TextView enBookName;
	public TextView bookName;
	public TextView bookAuthor;
	public ImageView mImageView;// 封面
	public ImageView mImageViewAbove;// 封面上方的内容
	public ProgressBar progressBar;
	public TextView percent;
	public TextView bookURl;
	public Button priceButton;
	public TextView divider;
	public RelativeLayout relativiLayout_progressBar;
	public TextView bookState;
	public TextView bookIntro;// 电子书简介
	public ProgressBar downloadProgressBar;
	
}
