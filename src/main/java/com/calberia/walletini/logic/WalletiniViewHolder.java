package com.calberia.walletini.logic;

import com.calberia.walletini.model.Event;
import com.calberia.walletini.model.User;
import com.calberia.walletini.widget.WalletiniImageView;

/**
 * To improve performance we use the ViewHolder pattern, this class defines the view holder base.
 * The views are kept in a ViewHolder class which gives access to it without having to read the layout.
 */
public abstract class WalletiniViewHolder {
	/**
	 * The downloader compares these IDs before setting an image, so they must be updated whenever
	 * the holder is rebound to another row.
	 */
	public Event event;
	public User user;
	
	public WalletiniImageView showbill;
	
	public WalletiniImageView userPicture;
}
