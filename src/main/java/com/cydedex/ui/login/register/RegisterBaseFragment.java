/*
 * Base for the registration fragments. Its onCreate reads the shared RegisterAccountData and a
 * verify id string from the fragment arguments. Each registration step can then fill in the same
 * account data object and pass it on under the same key.
 */
package com.cydedex.ui.login.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.data.RegisterAccountData;
import com.cydedex.library.base.BaseFragment;

public class RegisterBaseFragment extends BaseFragment
{
	protected RegisterAccountData accountData = null;
	protected String verifyId;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		accountData = (RegisterAccountData) serializeFromArguments( "register_account_data" );
		verifyId = stringFromArguments( "register_verify_id" );
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) 
	{
		return null;
	}

	@Override
	protected void initData(Bundle savedInstanceState) 
	{

	}

	@Override
	protected void initView() 
	{

	}
}
