package com.miletro.android.firebase
