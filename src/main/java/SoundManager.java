/*
 * Keeps a table of sounds loaded from a packed stream and plays at most one Player at a time.
 * readSounds fills sounds and soundIndex, so it must run before playSound, which does nothing
 * until soundIndex exists. A slot starts as raw bytes and becomes a Player the first time it is
 * played, while tone slots stay short arrays played through Manager.playTone. The static fields
 * currentPlayer and currentSoundId record what is playing, and releasePlayer clears both.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{
	private static final String[] MIME_SUBTYPES={
		"midi","x-wav","mpeg","basic","x-tone-seq","x-mid","x-smaf","amr","amr-wb",
	};

	/**
	 * Maps a logical sound id (0 to 127) to a slot in sounds; -1 marks an id with no sound.
	 */
	private static int[] soundIndex=null;

	public static boolean isW910i=false;
	public static boolean isZ750i=false;

	/**
	 * Each slot holds a byte[] not yet loaded, a short[] tone, a realized Player, or null once
	 * loading or starting has failed.
	 */
	public static Object[] sounds;

	private static Player currentPlayer;
	public static volatile int currentSoundId=-1;
	private static final SoundManager listener=new SoundManager();
	
	/**
	 * Runs once, when the static listener is built, and sets the device flags from the platform
	 * property.
	 */
	public SoundManager()
	{
		try
		{
			String platform=System.getProperty("microedition.platform");
			if (platform==null)
				return;

			isW910i=platform.toUpperCase().startsWith("SONYERICSSONW910I");
			isZ750i=platform.toUpperCase().startsWith("SONYERICSSONZ750I");
		}
		catch (Exception e){}
	}
	
	private static final void applyLoop(Player p,int id) throws Exception
	{
		// ids 0 and 1 loop forever, everything else plays once
		int repeatCount=(id<=1)?-1:1;

		p.setLoopCount(repeatCount);
	}

	public static final void stopSound()
	{
		releasePlayer();
	}
	private static final void releasePlayer()
	{
		// Each step has its own try so that a failing stop still lets deallocate run.
		if (currentPlayer!=null)
		{
			try {currentPlayer.removePlayerListener(listener);} 
			catch (Exception e){}
			
			try {currentPlayer.stop();}
			catch (Exception e){}
			
	
			try {currentPlayer.deallocate();}
			catch (Exception e){}
			
			currentPlayer=null;
		}
		currentSoundId=-1;
	}
	
	public static final void playSound(int id)
	{
		if (soundIndex==null || id<0 || id>=soundIndex.length || soundIndex[id]<0)
		{
			return;
		}

		// A zero value for setting 0 turns all sound off.
		if (GameCanvas.getSetting(0)==0) return;

		// Ids 0 and 1 are music and may replace what is playing; effects never interrupt a started
		// player.
		boolean isSfx=id>=2;

		int sndId=soundIndex[id];
		
		try
		{
			if (currentSoundId>=0)
			{
				if (currentPlayer!=null && currentPlayer.getState()==Player.STARTED)
				{
					if (sndId==currentSoundId)
					{
						return;
					}
					if (isSfx)
					{
						return;
					}
					else releasePlayer();
				}

				currentSoundId=-1;
			}
			
			if (sounds[sndId] instanceof byte[])
			{
				// Loads lazily; on failure the slot becomes null and this sound is skipped from
				// then on.
				sounds[sndId]=loadSound(sndId);
				if (sounds[sndId]==null)
				{
					return;
				}
			}

			if (sounds[sndId] instanceof short[])
			{
				short[] tone=(short[])sounds[sndId];
				// Tones play through Manager and leave currentPlayer and currentSoundId untouched.
				Manager.playTone(tone[0],tone[1],tone[2]);
				return;
			}
			if (sounds[sndId]==null) return;

			currentPlayer=(Player)sounds[sndId];
			applyLoop(currentPlayer,id);
			if (startPlayer(currentPlayer))
				currentSoundId=sndId;
			else
			{
				((Player)sounds[sndId]).removePlayerListener(listener);
				// The slot is cleared so that a player that failed to start is not tried again.
				sounds[sndId]=null;
				currentSoundId=-1;
				currentPlayer=null;
			}
		}
		catch (Exception e)
		{
		}
	}
	private static boolean startPlayer(Player p)
	{
		try
		{
			if (p!=null)
			{
				p.addPlayerListener(listener);
				
				p.prefetch();
				p.start();
				
				return true;
			}
		}
		catch (Exception e) {}
		
		// Reached only when prefetch or start threw, and the player is then closed.
		if (p!=null)
		{
			try {p.removePlayerListener(listener);} 
			catch (Exception e) {}
	
			try {p.close();}
			catch (Exception e) {}
		}
		return false;
	}
	
	private static final Player loadSound(int id)
	{
		return createPlayer((byte[])sounds[id]);
	}
	// data layout: [data...][type byte], the type byte indexes MIME_SUBTYPES
	private static final Player createPlayer(byte[] data)
	{
		Player p=null;
		// The last byte is the type byte, so the stream leaves it out.
		InputStream bais=new ByteArrayInputStream(data,0,data.length-1);
		try
		{
			p=Manager.createPlayer(bais,"audio/"+MIME_SUBTYPES[data[data.length-1]]);
			p.realize();
			p.addPlayerListener(listener);
		}
		catch (Exception e){
		// p is still null if createPlayer threw, so close fails and is caught.
		try {p.close(); p=null;}
		catch (Exception e1) {p=null;}
		}
		finally
		{
			try { bais.close(); }
			catch (IOException ioe){}
		}
		return p;
	}
	// data format: [count:short], then per sound:
	//  [type:byte] type 4: [length:short][data:length+1], type 5: [byte][short][byte]
	//  [idCount:short][id:byte]*idCount[short]
	public static final void readSounds(DataInputStream in) throws IOException
	{
		short count=in.readShort();
		sounds=new Object[count];
		// With 128 entries, any non-negative byte id fits.
		soundIndex=new int[Byte.MAX_VALUE+1];
		
		for (int i=0;i<soundIndex.length;i++) soundIndex[i]=-1;
		
		for (int i=0;i<count;i++)
		try
		{
			Object obj;
			byte dataType=in.readByte();
			switch (dataType)
			{
				case 4:
					int length=in.readShort();
     				// The extra byte holds the MIME type index read by createPlayer.
     				byte[] b=new byte[length+1];
					in.readFully(b);
					obj=b;
					break;
				case 5:
					short[] tone=new short[3];
					tone[0]=in.readByte();
					tone[1]=in.readShort();
					tone[2]=in.readByte();
					obj=tone;
					break;
				default:
					// An unknown type ends reading early, and the remaining slots stay null.
					return;
			}
			
			int idCount=in.readShort();
			sounds[i]=obj;
			while (idCount-->0)
			{
				byte newId=in.readByte();
				
				soundIndex[newId]=i;
			}
			// The trailing short is read and discarded.
			in.readShort();
		}
		catch (Exception e){throw new IOException(e.toString());}
	}


    /**
     * The listener is registered but ignores every event.
     */
    public final void playerUpdate(Player p, String event, Object obj)
    {
	}
}
