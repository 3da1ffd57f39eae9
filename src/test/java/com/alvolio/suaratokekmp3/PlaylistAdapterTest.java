/*
 * Checks that a long press on a PlaylistAdapter row opens a context menu whose items come only
 * from the OnTrackContextListener. It builds a two-track asset playlist, shows it in a
 * RecyclerView inside a bare activity, presses the second row and reads the menu dialog back.
 */
package com.alvolio.suaratokekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void longPressOnRowShowsTheMenuTheListenerFills() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("id", "name")
                .expand(new String[] { "a.mp3", "b.mp3" }, new String[] { "First", "Second" },
                        new String[] { "", "" }, new String[] { "asset", "asset" })
                .build();
        RecyclerView recycler = new RecyclerView(activity, null);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, null, new PlaylistAdapter.OnTrackContextListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                // The item id is the row position, so the title shows which row the listener was
                // told about.
                menu.add(0, position, 0, "Info " + position);
            }
        }, playlist, R.layout.audio_list_row_audio178818));
        activity.setContentView(recycler);
        // Lets the RecyclerView lay out its rows, since getChildAt finds nothing before layout.
        shadowOf(Looper.getMainLooper()).idle();

        // performLongClick returns true only when a long-click handler consumed the press.
        assertTrue(recycler.getChildAt(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();

        // The test expects the context menu to appear as an AlertDialog, which becomes the latest
        // dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        ListAdapter items = menu.getListView().getAdapter();
        // Exactly one entry proves the adapter adds no menu items of its own, only the listener's.
        assertEquals(1, items.getCount());
        assertEquals("Info 1", items.getItem(0).toString());
    }
}
