/*
 * Connects a native game engine to Android. As the GLSurfaceView renderer, it forwards surface
 * creation, resizing and each frame to native code. After every rendered frame it polls a set of
 * native request calls and acts on each one that returns an id above zero. Sound ids index the
 * shared static MediaPlayer array and are matched against SoundList ordinals; other ids open
 * social pages, a dialog, video, ads or purchases, and UI work is posted to the activity's UI
 * thread because onDrawFrame runs on the GL thread. MoobGLSurface.bLoadRender separates first-time
 * setup from a later surface recreation.
 */
package com.ixlaza.zombiesam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MoobRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "Sounds";

	private static boolean loadOF = false;

	enum AchievementList {
		ACH_none, ACH_Killer_Bronze, ACH_Killer_Silver, ACH_Killer_Gold, ACH_Lifesaver_Bronze, ACH_Lifesaver_Silver, ACH_Lifesaver_Gold, ACH_Combo_Master_Bronze, ACH_Combo_Master_Silver, ACH_Combo_Master_Gold, ACH_Collector_Bronze, ACH_Collector_Silver, ACH_Collector_Gold, ACH_Healer_Silver, ACH_Defender_Silver, ACH_Winner_Gold, ACH_Survivor_Bronze, ACH_Survivor_Silver, ACH_Survivor_Gold, ACH_Bra_a_a_a_a_ainz, ACH_Need_a_Ride, ACH_Noble_Prize, ACH_Blackjack, ACH_Raptor, ACH_Oops, ACH_Survive_or_Die_Trying
	};

	/**
	 * Each ordinal is both the sound id that native code sends and the index into sounds, so
	 * inserting or reordering constants changes which file an id loads; SND_none at 0 keeps 0 free
	 * to mean "no request" and "no music".
	 */
	enum SoundList {
		SND_none, SND_music_menu, SND_fon_day, SND_fon_night, SND_crash1, SND_crash2, SND_machines_explosion,

		SND_def_dead, SND_def_strike, SND_air_deltoplan_crash, SND_air_balloon_crash, SND_air_pushka_shot_and_golos, SND_war_arsher_shot_and_svist, SND_war_kamikadze_ston_and_wick,

		SND_def_explode, SND_horse_dead, SND_stone,

		SND_survivor_saved, SND_dog_die, SND_combo, SND_rov, SND_ugol, SND_puha,

		SND_godzila_shag, SND_godzila_rik

	};

	/**
	 * Ordinals are compared with nativeVoidCall results in onDrawFrame; VCL_OpenSubscribe has no
	 * branch there, so its id is drained without any action.
	 */
	enum VoidCallList {
		VCL_none, VCL_OpenSubscribe, VCL_OpenMoreGames, VCL_OpenFacebookPage
	};

	private Context context;
	/**
	 * Static, so the loaded players outlive a renderer instance; 30 slots, of which the 25
	 * SoundList ordinals 0..24 are addressed.
	 */
	static MediaPlayer[] sounds;
	/**
	 * These hold the latest values polled in onDrawFrame; the UI-thread runnables read the static
	 * fields when they run, not a copy taken at posting time.
	 */
	static int video_id = 0;
	static int facebook_id = 0;
	static int likeAlert_id = 0;
	static int twitter_id = 0;
	static int daily_id = 0;
	static int tellafriend_id = 0;
	static int buyFeatureCoins_id = 0;

	/**
	 * The player array is allocated only before the first load, so a renderer built after a
	 * surface recreation reuses the players already created.
	 */
	public MoobRenderer(Context context) {

		this.context = context;

		if (MoobGLSurface.bLoadRender == false) {

			Log.i(TAG, "MoobRenderer (Context context)");

			sounds = new MediaPlayer[30];
			for (int _id = 0; _id < 30; _id++) {
				sounds[_id] = null;
			}
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Screen size reads as 0 until onSurfaceChanged supplies the real dimensions.
		DemoActivity.g_iScreenWidth = 0;
		DemoActivity.g_iScreenHeight = 0;
		// Native setup runs once; on later surface creations native state is kept and only the GL
		// resources are reloaded, in onSurfaceChanged.
		if (MoobGLSurface.bLoadRender == false)
			nativeInit(DemoActivity.FULL_PATH);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		DemoActivity.g_iScreenWidth = w;
		DemoActivity.g_iScreenHeight = h;
		// First surface: nativeInit in onSurfaceCreated, then the flag is set here. After the
		// surface is recreated: no nativeInit, but nativeInitGL and DidBecomeActive run here.
		// nativeResize follows in both cases.
		if (MoobGLSurface.bLoadRender == false)
			MoobGLSurface.bLoadRender = true;
		else if (DemoActivity.mGLView != null) {
			nativeInitGL();
			DemoActivity.mGLView.DidBecomeActive();
		}

		nativeResize(w, h);
	}

	/**
	 * Loads a player only when its slot is empty, so each id is read from disk once and reused
	 * afterwards. If setDataSource or prepare throws, the error is printed and the player still
	 * stays in the slot, so a later call does not retry the load.
	 */
	private void createSound(int _id) {
		Log.d(TAG, "createSound");
		if (sounds[_id] == null) {
			Log.d(TAG, "sounds[_id]==null");
			String PATH_TO_FILE = "";

			// The path is picked by independent ordinal checks; the three music tracks are mp3,
			// the effects are wav.
			if (_id == SoundList.SND_music_menu.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/music_menu.mp3";
			}
			if (_id == SoundList.SND_fon_day.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/fon_day.mp3";
			}
			if (_id == SoundList.SND_fon_night.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/fon_night.mp3";
			}
			if (_id == SoundList.SND_crash1.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/crash1.wav";
			}
			if (_id == SoundList.SND_crash2.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/crash2.wav";
			}
			if (_id == SoundList.SND_machines_explosion.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/machines_explosion.wav";
			}
			if (_id == SoundList.SND_def_dead.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/def_dead.wav";
			}
			if (_id == SoundList.SND_def_strike.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/def_strike.wav";
			}
			if (_id == SoundList.SND_air_deltoplan_crash.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/air_deltoplan_crash.wav";
			}
			if (_id == SoundList.SND_air_balloon_crash.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/air_balloon_crash.wav";
			}
			if (_id == SoundList.SND_air_pushka_shot_and_golos.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/air_pushka_shot_and_golos.wav";
			}
			if (_id == SoundList.SND_war_arsher_shot_and_svist.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/war_arsher_shot_and_svist.wav";
			}
			if (_id == SoundList.SND_def_explode.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/def_explode.wav";
			}
			if (_id == SoundList.SND_horse_dead.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/horse_dead.wav";
			}
			if (_id == SoundList.SND_stone.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/stone.wav";
			}
			if (_id == SoundList.SND_survivor_saved.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/survivor_saved.wav";
			}
			if (_id == SoundList.SND_dog_die.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/dog_die.wav";
			}
			if (_id == SoundList.SND_combo.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/combo.wav";
			}
			if (_id == SoundList.SND_rov.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/rov.wav";
			}
			if (_id == SoundList.SND_ugol.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/ugol.wav";
			}
			if (_id == SoundList.SND_puha.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/puha.wav";
			}
			if (_id == SoundList.SND_godzila_shag.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/godzila_shag.wav";
			}
			if (_id == SoundList.SND_godzila_rik.ordinal()) {
				PATH_TO_FILE = DemoActivity.FULL_PATH + "data/Sound/godzila_rik.wav";
			}

			sounds[_id] = new MediaPlayer();
			try {
				sounds[_id].setDataSource(PATH_TO_FILE);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// prepare is synchronous, so the calling GL thread waits until the file is loaded.
				sounds[_id].prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Remembers the last background track started, so returnMusic can restart it.
	 */
	private int curMusic = 0; // 0 - нет музыки

	private void playSound(int _id) {
		Log.d(TAG, "playSound _id = " + _id);

		createSound(_id);

		// Only the three background tracks are remembered; effects never change curMusic.
		if ((_id == SoundList.SND_music_menu.ordinal()) || (_id == SoundList.SND_fon_day.ordinal()) || (_id == SoundList.SND_fon_night.ordinal())) {

			// если музыка, надо запомнить
			curMusic = _id;
		}
		// Rewinding first makes a repeated trigger restart a sound from its start, e.g. a second
		// combo request replays combo.wav from 0 ms.
		sounds[_id].seekTo(0);
		sounds[_id].start();
	}

	/**
	 * Pauses all three music players whatever _id is given, and forgets the current track, so
	 * returnMusic does nothing until music is played again.
	 */
	private void stopSound(int _id) {
		Log.d(TAG, "stopSound _id = " + _id);

		// stop all
		if (sounds[SoundList.SND_music_menu.ordinal()] != null) {
			sounds[SoundList.SND_music_menu.ordinal()].pause();
		}
		if (sounds[SoundList.SND_fon_day.ordinal()] != null) {
			sounds[SoundList.SND_fon_day.ordinal()].pause();
		}
		if (sounds[SoundList.SND_fon_night.ordinal()] != null) {
			sounds[SoundList.SND_fon_night.ordinal()].pause();
		}

		curMusic = 0; // больше нет музыки
	}

	/**
	 * Pauses music but keeps curMusic, unlike stopSound, so returnMusic can bring the same track
	 * back.
	 */
	public void stopMusic() {
		Log.d(TAG, "stopMusic() curMusic = " + curMusic);

		if (curMusic != 0) {
			// stop all
			if (sounds[SoundList.SND_music_menu.ordinal()] != null) {
				sounds[SoundList.SND_music_menu.ordinal()].pause();
			}
			if (sounds[SoundList.SND_fon_day.ordinal()] != null) {
				sounds[SoundList.SND_fon_day.ordinal()].pause();
			}
			if (sounds[SoundList.SND_fon_night.ordinal()] != null) {
				sounds[SoundList.SND_fon_night.ordinal()].pause();
			}
		}

	}

	/**
	 * Example: fon_day (ordinal 2) is playing, stopMusic pauses it, curMusic stays 2, and
	 * returnMusic calls playSound(2), which rewinds and restarts the track from the beginning.
	 */
	public void returnMusic() {
		Log.d(TAG, "returnMusic() curMusic = " + curMusic);

		if (curMusic != 0) // был воспроизведен хотя бы один раз фон и сейчас он
							// стоп
		{
			playSound(curMusic);
			Log.d(TAG, "returnMusic playSound curMusic = " + curMusic);

		}

	}

	private void openAchivments(int _id) {
		if (_id == AchievementList.ACH_Killer_Bronze.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Killer_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Killer_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Lifesaver_Bronze.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Lifesaver_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Lifesaver_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Combo_Master_Bronze.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Combo_Master_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Combo_Master_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Collector_Bronze.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Collector_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Collector_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Healer_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Defender_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Winner_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Survivor_Bronze.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Survivor_Silver.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Survivor_Gold.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Bra_a_a_a_a_ainz.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Need_a_Ride.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Noble_Prize.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Blackjack.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Raptor.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Oops.ordinal()) {
		}
		;
		if (_id == AchievementList.ACH_Survive_or_Die_Trying.ordinal()) {
		}
		;
	}

	private void saveScoresToLeaderBoard(int score, int level) {

	}

	/**
	 * Each poll method is called from onDrawFrame, and only a result above zero is treated as a
	 * pending request.
	 */
	private static native void nativeInit(String path);

	private static native void nativeResize(int w, int h);

	private static native int nativePlaySound();

	private static native int nativePlaySoundLoop();

	private static native int nativeStopSound();

	private static native int nativeVideo();

	private static native int nativeOpenFaceBook();

	private static native void nativeFaceBookComplete();

	private static native int nativeShowLikeAlert();

	private static native int nativeOpenLeaderboard();

	private static native int nativeScoreL1();

	private static native int nativeScoreL2();

	private static native int nativeAchivments();

	private static native int nativeOpenTwitter();

	private static native int nativeDaily();

	private static native int nativeShowAdv();

	private static native int nativeBuyFeatureCoins();

	private static native int nativeGameFeed();

	private static native int nativeVoidCall();

	private static native int nativeTellaFriend();

	private static native void nativeInitGL();

	private static native void nativeRender();

	/**
	 * Passes the completion of a Facebook action back to native code.
	 */
	public void FaceBookComplete() {
		nativeFaceBookComplete();
	}

	/**
	 * Kept as a field so the button listeners can dismiss it; each like-alert request replaces it
	 * with a new dialog.
	 */
	AlertDialog MyDialog = null;

	/**
	 * Native rendering runs first, then requests are handled. A stop is handled before a play, so
	 * when a frame asks for both, the newly requested sound ends up playing.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		nativeRender();

		int stop_sound_id = nativeStopSound();
		if (stop_sound_id > 0) {
			stopSound(stop_sound_id);
		}

		int play_sound_id = nativePlaySound();
		if (play_sound_id > 0) {
			playSound(play_sound_id);
		}

		int play_sound_loop_id = nativePlaySoundLoop();
		if (play_sound_loop_id > 0) {
			playSound(play_sound_loop_id);
			// Looping is switched on after start; the player keeps looping on later plays as well.
			sounds[play_sound_loop_id].setLooping(true);
		}

		video_id = nativeVideo();
		// Unlike the other requests, video playback is called directly on the GL thread, not
		// posted to the UI thread.
		if (video_id > 0)
		{
			((DemoActivity) context).PlayVideo(video_id);
		}
		
		facebook_id = nativeOpenFaceBook();
		if (facebook_id > 0) {
			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					AllService.openFacebook(context, facebook_id);
				}
			});
		}

		likeAlert_id = nativeShowLikeAlert();
		if (likeAlert_id > 0) {
			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					MyDialog = new AlertDialog.Builder(context).create();
					MyDialog.setTitle("Become our fan");
					MyDialog.setMessage("Like our game? Like us on Facebook!");

					MyDialog.setButton("Like", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MyDialog.dismiss();

							Random random = new Random();

							// pick one of the two fan pages at random
							if (Math.abs(random.nextInt()) % 100 > 50) {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplestudio"));
								context.startActivity(browserIntent);
							} else {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepublisher"));
								context.startActivity(browserIntent);
							}

						}
					});
					MyDialog.setButton2("Dismiss", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MyDialog.dismiss();

						}
					});

					MyDialog.show();

				}
			});
		}

		twitter_id = nativeOpenTwitter();
		if (twitter_id > 0) {
			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					AllService.openTwitter(context, twitter_id);
				}
			});
		}

		daily_id = nativeDaily();
		if (daily_id > 0)
		{
			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {

					AllService.startFlurry(context);
				}
			});
		}

		// Only whether the value is above zero matters; the id itself is not used.
		int showadv = nativeShowAdv();
		if (showadv > 0) {
			Log.i("test", "ADV!!!!");
			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					// The same location key "adv" is used for both calls, caching first and then
					// showing.
					DemoActivity.cb.cacheInterstitial("adv");
					DemoActivity.cb.showInterstitial("adv");
				}
			});
		}

		buyFeatureCoins_id = nativeBuyFeatureCoins();

		if (buyFeatureCoins_id > 0) {

			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					AllService.buyFeatureCoins(context, buyFeatureCoins_id);
				}
			});
		}

		boolean exit = false;

		// drain all pending void calls from the native side
		while (exit == false) {
			int void_call_id = nativeVoidCall();
			if (void_call_id > 0)
			{
				if (void_call_id == VoidCallList.VCL_OpenMoreGames.ordinal()) {

					((DemoActivity) context).runOnUiThread(new Runnable() {
						public void run() {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.publisher.example/promo/android/"));
							context.startActivity(browserIntent);
						}
					});
				}

				if (void_call_id == VoidCallList.VCL_OpenFacebookPage.ordinal()) {

					((DemoActivity) context).runOnUiThread(new Runnable() {
						public void run() {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplestudio"));
							context.startActivity(browserIntent);
						}
					});
				}

			} else
				exit = true;
		}

		tellafriend_id = nativeTellaFriend();
		if (tellafriend_id > 0) {

			((DemoActivity) context).runOnUiThread(new Runnable() {
				public void run() {
					// The flag is set on the UI thread just before TellaFriend runs, so it is
					// already set when that call starts.
					DemoActivity.bSvorot = true;

					AllService.TellaFriend(context);

				}
			});
		}

	}
}
