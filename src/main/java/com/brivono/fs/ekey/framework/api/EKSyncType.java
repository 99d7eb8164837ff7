package com.brivono.fs.ekey.framework.api;

/**
 * Defines a type of server update.
 */

public enum EKSyncType
{
	/**
	 * ordinal() follows declaration order, so reordering these values changes their ordinals.
	 */
	Initial,

	Full,

	Update,

	Cookies,

	Showings,

	Messages,

	Buyers,

	MyBuyerFeedback
}
