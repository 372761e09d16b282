package com.evvotec.view;

/**
 * Base of the splash, in-call and tab host screens.
 */
public class BlaBlaActivity extends AbstractFragmentActivity {
}
