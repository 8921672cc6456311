package com.bridero.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Routes content views, menu inflater, title, configuration and lifecycle calls through one
 * AppCompatDelegate, so this PreferenceActivity can use appcompat.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

  private AppCompatDelegate delegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The delegate calls here must run before super.onCreate.
    getDelegate().l();
    getDelegate().c();
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // This delegate call must come after super.onPostCreate.
    getDelegate().d();
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().b();
  }

  @Override
  public void setContentView(int layoutResID) {
    getDelegate().c(layoutResID);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().a(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().a(view, params);
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().b(view, params);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().g();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    getDelegate().a(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().a(newConfig);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().f();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().j();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().i();
  }

  /**
   * The delegate is created on first use and reused for the life of the activity.
   */
  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      delegate = AppCompatDelegate.a(this, null);
    }
    return delegate;
  }
}
