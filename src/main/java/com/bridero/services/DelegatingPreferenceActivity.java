/*
 * Routes a framework PreferenceActivity's content views, menu inflater, title, options-menu
 * refresh and lifecycle callbacks through an AppCompatDelegate, so subclasses can use AppCompat
 * features. One delegate is created on first use and then shared by every override. In onCreate
 * the delegate is set up before super.onCreate runs. Most later callbacks call super first and
 * then forward to the delegate, while content-view, menu-inflater and options-menu calls go only
 * to the delegate.
 */
package com.bridero.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

  /**
   * Null until getDelegate first runs, then reused for the activity's whole life.
   */
  private AppCompatDelegate delegate;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The view factory is installed before super.onCreate, as AppCompat requires, so later
    // inflation goes through the delegate.
    getDelegate().installViewFactory();
    getDelegate().onCreate(savedInstanceState);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  public MenuInflater getMenuInflater() {
    return getDelegate().getMenuInflater();
  }

  @Override
  public void setContentView(int layoutResID) {
    // Content goes to the delegate, which places it inside its own decor rather than the
    // framework's.
    getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view) {
    getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().setContentView(view, params);
  }

  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
    getDelegate().addContentView(view, params);
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();
    getDelegate().onPostResume();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    // Keeps the delegate's action bar title in step with the activity title.
    getDelegate().setTitle(title);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    getDelegate().onConfigurationChanged(newConfig);
  }

  @Override
  protected void onStop() {
    super.onStop();
    getDelegate().onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public void invalidateOptionsMenu() {
    getDelegate().invalidateOptionsMenu();
  }

  private AppCompatDelegate getDelegate() {
    if (delegate == null) {
      // A null callback is passed, so no AppCompatCallback is told about action mode events.
      delegate = AppCompatDelegate.create(this, null);
    }
    return delegate;
  }
}
