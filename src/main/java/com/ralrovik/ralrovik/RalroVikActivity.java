package com.ralrovik.ralrovik;

/**
 * The launcher activity of the app (named in the manifest); the work is done by
 * AbstractRalroVikActivity.
 */
public class RalroVikActivity extends AbstractRalroVikActivity {
}
