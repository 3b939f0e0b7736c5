package com.vallanex.clouddownload.ui.act;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * Binds PlayAct's videoView field to the player view by id when created and clears it on unbind.
 */
public class PlayAct_ViewBinding implements Unbinder {
  private PlayAct target;

  public PlayAct_ViewBinding(PlayAct target) {
    // Without an explicit root, the search starts at the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public PlayAct_ViewBinding(PlayAct target, View source) {
    this.target = target;

    // Throws if the player id is missing or the view is not a VideoView.
    target.videoView = Utils.findRequiredViewAsType(source, R.id.player, "field 'videoView'", VideoView.class);
  }

  @Override
  public void unbind() {
    PlayAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the reference so the player view is no longer reachable through the activity after
    // unbind.
    target.videoView = null;
  }
}
