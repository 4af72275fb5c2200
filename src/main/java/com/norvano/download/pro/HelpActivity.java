package com.norvano.download.pro;

import android.support.v7.app.AppCompatActivity;

/**
 * The help screen, opened from the home screen under its title from the manifest.
 */
public class HelpActivity extends AppCompatActivity {
}
