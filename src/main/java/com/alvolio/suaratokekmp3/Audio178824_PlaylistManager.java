/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying the filename, playlist id or status
 * name as extras. A loaded or expanded playlist is kept in a static field that other code reads
 * and replaces through the static accessors, and ACTION_SAVE and ACTION_EXPAND start from it. Each
 * step writes its status to a field and to private shared preferences, so the static query methods
 * can tell from any component whether work is in progress. CANCEL is acted on in onStartCommand on
 * the main thread, so it takes effect while an earlier job is still running on the worker thread.
 */
package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio178824_PlaylistManager extends IntentService
{
   /**
    * Prefix of the shared preferences file name; readStatus and setStatus must both build the same
    * name with the same "STATUS" key, or status queries would read a different file.
    */
   private static final String NAME = "com.alvolio.suaratokekmp3.Audio178824";
   
   /**
    * Extra keys, action names and broadcast actions; senders and receivers must use these exact
    * strings, and every broadcast sent here also carries CATEGORY_DEFAULT.
    */
   private static final String
      EXTRA_FILENAME =  "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME",
      EXTRA_STATUS =  "com.alvolio.suaratokekmp3.PlaylistManager.extra.STATUS",
      EXTRA_PLAYLIST_ID =  "com.alvolio.suaratokekmp3.PlaylistManager.extra.PLAYLIST_ID",
      EXTRA_MAX_AGE_MILLISECS = "com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = "com.alvolio.suaratokekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = "com.alvolio.suaratokekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
     ACTION_LOAD = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.LOAD",
     ACTION_EXPAND = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.EXPAND",
     ACTION_SAVE = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.SAVE",
     ACTION_CANCEL = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.action.CANCEL",
      BROADCAST_PLAYLIST_LOADED = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_LOADED",
     BROADCAST_PLAYLIST_NOT_LOADED = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_SAVED = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.broadcast.ERROR";
   
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic; used when a load intent
    * has no EXTRA_MAX_AGE_MILLISECS.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // one day

   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * nothing in this class clears it, so it stays set for the rest of this service instance.
    */
   private volatile boolean cancelled = false;
   /**
    * Last value passed to setStatus; the error and not-loaded broadcasts send its name, so it must
    * be set before they are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load or save; onStartCommand and onDestroy cancel it from the main thread
    * while the worker may still be using it.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Replaced here only after a fresh load or a successful expansion.
    */
   private static Playlist currentPlaylist;

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Returns the playlist only when the file was read and is fresh; every other outcome returns
    * null and leaves the reason in status.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMS)
   {
      playlistFile = new Playlist.PlaylistFile();
      Playlist playlist = null;
      if (playlistFile != null)
         try
         {
            // Taken before reading, so time spent reading does not count toward the age.
            long currentTimeMS = System.currentTimeMillis();
            playlistFile.read(this, filename);
            // When loading is cancelled without an exception, the status stays LOADING and null is
            // returned; a failure without one sets ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
            {
               // With maxAgeMS = 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
               // the limit and the status becomes STALE; a negative age, from a timestamp later
               // than now, is stale too, and a maxAgeMS of 0 or less skips the check.
               long age = currentTimeMS - playlistFile.timestamp;
               //check if the playlist is older than the max age allowed
               if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS)))
                  setStatus(PlaylistStatus.STALE);
               else
               {
                  playlist = playlistFile.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (playlistFile.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException nfe)
         {
            // A missing file gives NOT_FOUND and null, which onHandleIntent reports as
            // PLAYLIST_NOT_LOADED.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      return playlist;
   }

/**
 * Reads the status persisted by setStatus and returns UNKNOWN when none is stored; a stored string
 * that names no PlaylistStatus constant would make valueOf throw IllegalArgumentException.
 */
static PlaylistStatus readStatus(ContextWrapper cw)
{
   PlaylistStatus s = PlaylistStatus.UNKNOWN;
   SharedPreferences prefs =  cw.getSharedPreferences(NAME + ".PlaylistManager", Context.MODE_PRIVATE);
   if ((prefs != null) && prefs.contains("STATUS"))
      s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   return s;
}
   /**
    * Replaces the playlist that ACTION_SAVE writes and ACTION_EXPAND expands.
    */
   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }

   /**
    * A null playlist, or a null or empty filename, skips writing and goes straight to ERROR_SAVING
    * and an error broadcast; an IOException from write ends the same way.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist != null) && (filename != null) && !"".equals(filename))
      {
         // SAVING is set before the write so isSavingOrExpanding reports true and onDestroy leaves
         // the writer alone.
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile == null)
            return;
         try
         {
            playlistFile.write(this, filename);

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
            return;
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }         
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);      
   }
   
   /**
    * commit() writes synchronously, so the new status is stored before any broadcast that follows
    * and a receiver calling readStatus sees it.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      SharedPreferences prefs =  getSharedPreferences(NAME + ".PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", s.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The status extra is always sent; filename and playlist id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistID)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistID != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      sendBroadcast(intent);
   }

   /**
    * Each query reads the persisted status rather than the field, so it works without a reference
    * to the running service.
    */
   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus s = readStatus(cw);
      return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper cw)
   {
      PlaylistStatus s = readStatus(cw);
      return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
   }

   /**
    * The name given to super names the worker thread.
    */
   public Audio178824_PlaylistManager()
   {
      super("Audio178824_PlaylistManager");
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
   }
   
   /**
    * Cancels an unfinished load or expansion when the service goes away; the file is left alone
    * while status is SAVING, because playlistFile then holds the writer.
    */
   @Override
   public void onDestroy()
   {
      //Saving a playlist is not interruptible
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
         (playlistFile.isPending() || playlistFile.isRunning()))
         playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
         playlistExpander.cancel();
      super.onDestroy();
   }
   
   /**
    * Called on the worker thread, one queued intent at a time, and dispatches on the action.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
         if (intent != null)
         {
            String action = intent.getAction();
            int filesResID, titlesResID, trackTypesResID, descriptionsResID;
            if (ACTION_LOAD.equals(action))
            {
               // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
               // read.
               setStatus(PlaylistStatus.LOADING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
               if ((filename == null) || "".equals(filename))
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  Playlist playlist = loadPlaylist(filename, maxAge);
                  //check whether the loading or expanding
                  //has already been cancelled
                  if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                     ((playlistExpander != null) && playlistExpander.isCancelled()))
                  {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(filename, null);
                  }
                  else if (playlist == null)
                  {
                     // The status extra carries the reason, such as STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                     notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(notLoadedIntent);
                  }
                  else if (playlist != null)
                  {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The loaded playlist becomes current and the status stays FRESH.
                     currentPlaylist = playlist;
                     loadedIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(loadedIntent);
                  }
               }
            }
            else if (ACTION_EXPAND.equals(action))
            {
               setStatus(PlaylistStatus.EXPANDING);
               Playlist playlist = null;
               // Reads the static field once so the whole expansion works from a single playlist.
               Playlist currentPlaylist = Audio178824_PlaylistManager.currentPlaylist;
               String playlistFilename = "";
               String playlistID = null;
               if (currentPlaylist != null)
               {
                  playlistID = currentPlaylist.id;
                  // Each resource id defaults to 0 when its extra is absent.
                  filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                  // Saving needs the flag and a filename other than ""; "".equals(null) is false,
                  // so a null filename passes this test and savePlaylist then reports
                  // ERROR_SAVING.
                  boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  // A cancel that arrived before this job started ends it before any resources are
                  // read.
                  if (cancelled)
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, currentPlaylist.id);
                     return;
                  }
                  else if (currentPlaylist != null)
                  {
                     Resources res = getResources();
                     if (res != null)
                     {
                        // The expander takes id and name, then description, category, author and
                        // language from the current playlist, and adds tracks from four resource
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (playlistExpander != null)
                        {
                           String[] eTracks = res.getStringArray(filesResID);
                           String[] eTitles = res.getStringArray(titlesResID);
                           String[] eDescriptions = res.getStringArray(descriptionsResID);
                           String[] eTrackTypes = res.getStringArray(trackTypesResID);
                           playlistExpander.description = currentPlaylist.description;
                           playlistExpander.category = currentPlaylist.category;
                           playlistExpander.author = currentPlaylist.author;
                           playlistExpander.language = currentPlaylist.language;
                           playlist = playlistExpander.expand(eTracks, eTitles, eDescriptions, eTrackTypes).build();
                        }
                     }
                  }
                  // Cancellation is checked before the null result so a cancelled expansion
                  // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                  if ((playlistExpander != null) && playlistExpander.isCancelled()) //expanding canceled
                  {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistID);
                  }
                  else if (playlist == null) //expanding failed
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistID);
                  }
                  else //expanding succeeded
                  {
                     // EXPANDED is set and broadcast before the optional save, which then moves
                     // the status to SAVING and on to SAVED or ERROR_SAVING.
                     setStatus(PlaylistStatus.EXPANDED);
                     if (playlist != null)
                     {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio178824_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                     }
                     if (saveAfterExpanding)
                        savePlaylist(playlist, playlistFilename);
                  }
               }
               else
               {
                  // With no current playlist the expansion fails at once, and playlistID is still
                  // null in the broadcast.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            }
            else if (ACTION_SAVE.equals(action))
            {
               // savePlaylist sets SAVING again; a null current playlist leads to ERROR_SAVING.
               setStatus(PlaylistStatus.SAVING);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
/* the CANCEL action is being handled in onStartCommand() */
            }
         }
   }
   
   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches a job already
    * running; super still queues the CANCEL intent, which onHandleIntent ignores.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (playlistFile != null)
            //stop loading the playlist
               playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
             if (playlistExpander != null)
                //stop expanding the playlist data
                playlistExpander.cancel();
             // Asks the service to stop, which leads to onDestroy and its own cancellation checks.
             stopSelf();
         }
      }
      
      return super.onStartCommand(intent, flags, startId);
   }
}
