/*
 * Adapts GameSettings.renderRowsAction to a Consumer of Profile.Render: the profile, current
 * render, activity, title id and action are fixed at construction, and each accepted render is passed
 * along with them.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

final class GameSettingsRenderConsumer implements Consumer<Profile.Render> {

    private final Profile profile;
    private final Profile.Render render;
    private final MainActivity activity;
    private final String titleId;
    private final Runnable action;

    GameSettingsRenderConsumer(Profile profile, Profile.Render render,
                                MainActivity activity, String titleId, Runnable action) {
        this.profile = profile;
        this.render = render;
        this.activity = activity;
        this.titleId = titleId;
        this.action = action;
    }

    @Override public void accept(Profile.Render r) {
        // The accepted r goes last, separate from the render captured at construction.
        GameSettings.renderRowsAction(profile, render, activity, titleId, action, r);
    }
}
