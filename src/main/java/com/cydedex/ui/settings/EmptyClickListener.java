/*
 * A dialog click listener whose onClick does nothing with either argument.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener
{

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

    }
}
