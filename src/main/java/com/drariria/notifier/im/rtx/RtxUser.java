package com.drariria.notifier.im.rtx;

import com.drariria.notifier.im.User;

/**
 * The RTX account a RtxConnection logs in as.
 */
public class RtxUser extends User
{
	/**
	 * Adds nothing to User; the subtype itself marks an RTX account.
	 */
	public RtxUser(String userName, String password)
	{
		super(userName, password);
	}
}
