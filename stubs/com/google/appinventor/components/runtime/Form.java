// Stand-in for the App Inventor runtime (served by no registry): only the members this project calls.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * An App Inventor screen: the Activity that holds the components. It hands activity results to the
 * listener that registered for their request code, and receives the components' events.
 */
public abstract class Form extends Activity implements ComponentContainer {
  private final Map<Integer, ActivityResultListener> results = new HashMap<Integer, ActivityResultListener>();
  private int nextRequest = 1000;

  @Override public Form $form() { return this; }
  @Override public Activity $context() { return this; }

  public int registerForActivityResult(ActivityResultListener listener) {
    int request = nextRequest++;
    results.put(request, listener);
    return request;
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ActivityResultListener listener = results.get(requestCode);
    if (listener != null) listener.resultReturned(requestCode, resultCode, data);
  }

  /** The screen's event blocks: returns whether a handler took the event. */
  public abstract boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args);
}
