/*
 * The app's launch activity; it inherits all behavior from EVEActivity unchanged.
 */
package com.pelnera.eveX;

import com.valtavik.eve.EVEActivity;

public class MainActivity extends EVEActivity {
}
