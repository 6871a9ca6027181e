package com.lorvadex.android.ssm;

parcelable PhoneHandle;
