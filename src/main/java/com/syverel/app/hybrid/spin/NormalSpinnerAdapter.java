/*
 * Spinner adapter for plain string items, adding only a context constructor to
 * AbstractSpinnerAdapter.
 */
package com.syverel.app.hybrid.spin;

import android.content.Context;

public class NormalSpinnerAdapter extends AbstractSpinnerAdapter<String>
{
	public NormalSpinnerAdapter(Context context)
	{
		super(context);
	}
}
