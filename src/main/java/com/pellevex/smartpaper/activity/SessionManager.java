/*
 * Tracks the current live session through a single SessionJoinTask: a null task means no session,
 * and every query then falls back to a default. attachJoinTask and leaveSession swap the task and
 * notify the registered join or exit listeners. Audio, microphone, refresh and save requests go to
 * the task or to callbacks set by the owner, and the exit dialog combines these steps in a fixed
 * order.
 */
package com.pellevex.smartpaper.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.network.SessionItem;
import com.torrolio.webrtc.WebRtcClient;

import java.util.ArrayList;
import java.util.List;

public class SessionManager
{
	private RefreshCallback refreshCallback;
	private SaveCallback     saver;
	private SessionJoinTask  joinTask;
	private MuteListener     muteListener;
	
	public SessionManager()
	{
		
	}
	
	public void setRefreshCallback(RefreshCallback refreshCallback)
	{
		this.refreshCallback = refreshCallback;
	}
	
	public void setSaver(SaveCallback saver)
	{
		this.saver = saver;
	}
	
	/**
	 * Both lists are iterated with for-each, so a listener must not add or remove listeners inside
	 * its own callback.
	 */
	private List<ExitListener> exitListeners = new ArrayList<ExitListener>();
	private List<JoinListener> joinListeners = new ArrayList<JoinListener>();
	
	public void addJoinListener(JoinListener jl)
	{
		joinListeners.add(jl);
	}
	
	public void addExitListener(ExitListener el)
	{
		exitListeners.add(el);
	}
	
	public void removeJoinListener(JoinListener jl)
	{
		joinListeners.remove(jl);
	}
	
	public void removeExitListener(ExitListener el)
	{
		exitListeners.remove(el);
	}
	
	public String getSessionName()
	{
		String result = null;
		
		if (joinTask != null)
		{
			result = joinTask.sessionItem.sessionName;
		}
		
		return result;
	}
	
	public SessionItem getSessionItem()
	{
		SessionItem result = null;
		
		if (joinTask != null)
		{
			result = joinTask.sessionItem;
		}
		
		return result;
	}
	
	/**
	 * Listeners run synchronously after the task is stored, so isInSession is already true inside
	 * onJoined.
	 */
	public void attachJoinTask(SessionJoinTask value)
	{
		joinTask = value;
		
		for (JoinListener jl : joinListeners)
		{
			jl.onJoined();
		}
	}
	
	/**
	 * The task is cleared and exit listeners are notified even when no task was attached.
	 */
	public void leaveSession()
	{
		if (joinTask != null)
		{
			joinTask.leaveSession();
		}
		
		joinTask = null;
		
		for (ExitListener el : exitListeners)
		{
			el.onExited();
		}
	}
	
	/**
	 * Returns true when there is no call, so audio counts as on by default.
	 */
	public boolean isAudioEnabled()
	{
		boolean enabled = true;
		
		if (joinTask != null && joinTask.getRtcSession() != null)
		{
			enabled = joinTask.getRtcSession().isEnabled();
		}
		
		return enabled;
	}
	
	public void toggleAudio()
	{
		if (joinTask != null && joinTask.getRtcSession() != null)
		{
			WebRtcClient rtcSession = joinTask.getRtcSession();
			
			if (rtcSession.isEnabled())
				rtcSession.setEnabled(false);
			else
				rtcSession.setEnabled(true);
		}
	}
	
	public boolean isMicrophoneMuted()
	{
		boolean result = false;
		
		if (joinTask != null)
		{
			result = joinTask.isMicrophoneMuted();
		}
		
		return result;
	}
	
	/**
	 * Flips the device microphone mute through the task. Without a task nothing changes, but the
	 * mute listener, if any, is still notified.
	 */
	public void toggleMicrophone()
	{
		if (joinTask != null)
		{
			if (joinTask.isMicrophoneMuted())
				joinTask.setMicrophoneMuted(false);
			else
				joinTask.setMicrophoneMuted(true);
		}
		
		//update the mic image button
		if (muteListener != null)
			muteListener.onMuteChanged();	
	}

	public boolean isInSession()
	{
		return (joinTask != null);
	}

	public void requestRefresh()
	{
		if(refreshCallback != null) refreshCallback.onRefresh();
	}

	/**
	 * The name is the session name, an underscore, the session id and the .dew suffix, as in
	 * Plan_42.dew. Nothing is saved outside a session or without a saver.
	 */
	public void saveLocalCopy()
	{
		if(joinTask != null){
			String name = String.format("%s_%s%s",  joinTask.sessionItem.sessionName,joinTask.sessionItem.sessionId,  ".dew");
			
			if(saver != null)
			saver.onSave(name);
		}
	}
	
	/**
	 * Choice 1 saves before leaving because leaveSession clears joinTask, and saveLocalCopy does
	 * nothing without it. Both exit choices can refresh to the local drawing and then call the
	 * callback; Cancel, index 2, falls to the default no-op.
	 */
	public Dialog createExitDialog(final Context context, final boolean resumeLocal, final ExitDialogCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Base_V7_Theme_AppCompat_Light_Dialog);
		builder.setTitle("Exit current live session?");
		final CharSequence[] actions = {"Exit now", "Exit and save to local", "Cancel"};

		builder.setItems(actions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case 0:
					{
						leaveSession();

						if (resumeLocal)
						{
							Toast.makeText(context, "Resuming to recent local drawing ... ", Toast.LENGTH_LONG).show();
							requestRefresh();
						}
						
						if (callback != null)
							callback.onExit();
						break;
					}
					case 1:
					{
						saveLocalCopy();
						leaveSession();

						if (resumeLocal)
						{
							Toast.makeText(context, "Resuming to recent local drawing ... ", Toast.LENGTH_LONG).show();
							requestRefresh();
						}
						
						if (callback != null)
							callback.onExit();
						break;
					}
					default:
						break;
				}
			}
		});

		return builder.create();
	}
	
	public interface ExitDialogCallback
	{
		void onExit();
	}
	
	public interface ExitListener
	{
		void onExited();
	}
	
	public interface JoinListener
	{
		void onJoined();
	}
	
	public interface MuteListener
	{
		void onMuteChanged();
	}
	
	public interface RefreshCallback
	{
		void onRefresh();
	}

	public interface SaveCallback
	{
		void onSave(String fileName);
	}
}
