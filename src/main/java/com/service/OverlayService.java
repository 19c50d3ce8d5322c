package com.service;

import android.app.Service;

/**
 * A service that shows an OverlayView over other apps; the view attaches itself to the window
 * manager through this service.
 */
public abstract class OverlayService extends Service {
}
