/*
 * Plays MIDI tracks taken from ResourceStore group 131072 through the MIDP media API, with at most
 * one Player open at a time. warmUp sets the shared volume from the platform name, then builds and
 * discards one player. play tears down any current player through stop, checks that the track
 * belongs to the group, and then builds, configures and starts a new one. playerUpdate calls stop
 * on an error, or at end of media unless pendingTrack is 0.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Constants, PlayerListener
{
	/**
	 * Holds the id of the track that is playing, or -1 when there is no open player. stop relies
	 * on this value to decide whether player needs closing.
	 */
	private int         currentTrack  = -1;

	private Player      player;

	private VolumeControl volume;

	public boolean      soundOn       = true;

	/**
	 * Read by resume and playerUpdate. A value of 0 makes resume loop the track and keeps end of
	 * media from stopping it.
	 */
	public int          pendingTrack  = -1;

	/**
	 * Static, so the level chosen in warmUp applies to every player built afterwards.
	 */
	public static int   volumeLevel   = 50;

	//--------------------------------------------------------------------------------

	public final void warmUp()
	throws Exception
	{
		try
		{
			String phoneModel = System.getProperty( "microedition.platform" );

			// per-handset MIDI volume
			if( phoneModel != null )
			{
				// Any platform not matched below gets 50. A null platform property leaves the
				// current level unchanged.
				volumeLevel = 50;

				if( phoneModel.startsWith( "SonyEricssonK600" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonK700" ) || phoneModel.startsWith( "SonyEricssonK800" ) )
					volumeLevel = 50;
				else if( phoneModel.startsWith( "SonyEricssonK750" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonW800" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonW700" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonW710" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonK610" ) )
					volumeLevel = 100;
				else if( phoneModel.startsWith( "SonyEricssonV800" ) )
					volumeLevel = 50;
			}

			// The player is realized and closed at once and never played. Only MediaException is
			// swallowed here; other exceptions propagate to the caller.
			ResourceStore.unloadAll();
			player = Manager.createPlayer( new ByteArrayInputStream( ResourceStore.getBytes( 131072, 0 ) ), "audio/midi" );
			player.realize(); player.close(); player = null;
		}
		catch( MediaException mediaX )
		{
		}
	}


	//--------------------------------------------------------------------------------

	/**
	 * Plays a MIDI file
	 *
	 * @param  trackId An integer specifying the track to play
	 *
	 * @param  loop A boolean specifying whether the track should be looped endlessly
	 *              or played just one time
	 */

	public final void play( int trackId, boolean loop )
	{
		if( !soundOn )
			return;

		// A request for track 0 is ignored while currentTrack equals findSlot(0), so that playback
		// keeps running.
		if( trackId == 0 && currentTrack == findSlot( 0 ) )
			return;

		// stop runs before the slot check, so a track id outside the group still silences any
		// current track.
		int slot = findSlot( trackId ); stop();
		if( slot == -1 )
		{
			currentTrack = -1; return;
		}

		// stop has already set currentTrack to -1, so any exception below leaves it there, and the
		// player it had made is closed.
		try
		{
			// The store is emptied before the track bytes are fetched, and again once realize has
			// run.
			ResourceStore.unloadAll();
			player = Manager.createPlayer( new ByteArrayInputStream( ResourceStore.getBytes( trackId, 0 ) ), "audio/midi" );
			player.realize();
			ResourceStore.unloadAll();
			volume = (VolumeControl)player.getControl( "VolumeControl" );
			volume.setLevel( volumeLevel );

			player.addPlayerListener( this );
			// A loop count of -1 repeats without end, and 1 plays the track once.
			player.setLoopCount( loop ? -1 : 1 );
			player.prefetch();
			player.start();
			// This is set only after start succeeds, so stop acts only on a fully started player.
			currentTrack = trackId;
		}
		catch( Exception x )
		{
			if( player != null )
				player.close();
			player = null;
		}
	}

	//--------------------------------------------------------------------------------

	/**
	 * Stops the currently playing track and replays {@link #pendingTrack}
	 */

	public final void resume()
	{
		// Only track 0 is looped on resume. Every other track plays once.
		play( pendingTrack, pendingTrack == 0 );
	}

	//--------------------------------------------------------------------------------

	private static int findSlot( int trackId )
	{
		int i;
		// Counts down from the group size. The result is the slot whose group-relative index
		// matches trackId, or -1 when none does. For example, with indexOf 10 and count 3, trackId
		// 11 gives 1 and trackId 20 gives -1.
		for( i = ResourceStore.countOf( 131072 ); i-- > 0; )
			if( i + ResourceStore.indexOf( 131072 ) == trackId )
				break;

		return i;
	}

	//--------------------------------------------------------------------------------

	public final void stop()
	{
		// A currentTrack other than -1 implies that player is non-null. If a MediaException is
		// thrown partway, player may still be set, but the state is reset anyway.
		if( currentTrack != -1 )
		{
			try
			{
				player.removePlayerListener( this );
				player.stop();
				player.setMediaTime( 0 );
				player.deallocate();
				player.close();
				volume = null;
				player = null;
			}
			catch( MediaException x ) { }

			currentTrack = -1;
		}
	}

	//--------------------------------------------------------------------------------
	// interface PlayerListener
	//--------------------------------------------------------------------------------

	public final void playerUpdate( Player player, String event, Object eventData )
	{
		// Events are compared by reference with the PlayerListener constants.
		if( ( event == PlayerListener.END_OF_MEDIA && pendingTrack != 0 ) ||
			event == PlayerListener.ERROR )
			stop();
	}

	//--------------------------------------------------------------------------------
}
