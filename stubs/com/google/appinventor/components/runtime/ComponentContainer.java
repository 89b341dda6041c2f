// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/** What a component is created in: the screen and its Android context. */
public interface ComponentContainer {
  Form $form();
  Activity $context();
}
