/*
 * Starts the websocket handshake from an AsyncTask and then works inside the socket's listener
 * callbacks. Those callbacks turn incoming messages into canvas edits, presence updates and WebRTC
 * signalling. connect only begins an asynchronous connection; the real setup happens in
 * onConnected, which installs a NetworkClient on the canvas controller, optionally uploads the
 * local drawing, starts the audio call and announces the join. The closing flag, networkClient and
 * rtcSession are shared between those callbacks and leaveSession. Disconnects and errors detach
 * the client from the canvas and offer a retry that calls joinSession with the same request, item
 * and upload flag.
 */
package com.pellevex.smartpaper.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.network.CreateEntityMessage;
import com.pellevex.smartpaper.action.network.CreateFreeStrokeMessage;
import com.pellevex.smartpaper.action.network.CreateRelationshipMessage;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.GraphicalRelationship;
import com.torrolio.core.json.DiagramJson;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.INetworkUserAction;
import com.torrolio.core.network.NetworkActionManager;
import com.torrolio.core.network.NetworkAuthMessage;
import com.torrolio.core.network.NetworkMessage;
import com.torrolio.core.network.NetworkUserInfo;
import com.torrolio.core.network.UserActionMessage;
import com.torrolio.core.network.WebRTCMessage;
import com.torrolio.webrtc.WebRtcClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/*
 * Joins a live collaboration session over a websocket and relays
 * the session messages to the whiteboard canvas.
 */
public class SessionJoinTask extends AsyncTask<String, Void, Void>
{
	@Override
	protected Void doInBackground(String... params)
	{
		return connect(params);
	}

	private WhiteboardCanvasActivity canvasActivity;
	SessionJoinRequest               joinRequest;
	// upload the local drawing to the session once connected
	boolean                          uploadData = false;
	/**
	 * leaveSession sets this before it disconnects, so onDisconnected can tell a requested close
	 * from a dropped one. It is volatile because the socket's callback thread reads it.
	 */
	volatile boolean closing = false;
       /**
        * Presence set keyed and valued by sender id: join and hello add the sender, and exit
        * removes it. Hashtable synchronizes each call.
        */
       Hashtable<String, String>           sessionUsers = new Hashtable<String, String>();
	   SessionItem sessionItem;
 	
	   /**
	    * Null until onConnected, and sendUserAction skips sending while it is null.
	    */
	   NetworkActionManager.NetworkClient networkClient;
 	WebSocket socket;
  	WebRtcClient                     rtcSession;
	Context context;
	public SessionJoinTask(
			WhiteboardCanvasActivity activity,
			Context context,
			SessionJoinRequest request, 
			SessionItem item,
			boolean upload)
	{
		this.canvasActivity = activity;
		this.uploadData = upload;
		this.joinRequest    = request;
		this.sessionItem    = item;
		this.context = context;
	}

	public WebRtcClient getRtcSession()
	{
		return rtcSession;
	}
	/**
	 * The socket gets a 60-second connect timeout and carries the whole join request as JSON in
	 * the requestData header. connectAsynchronously returns at once, so this method returns null
	 * before any callback runs. The IOException branch is reached only when the socket cannot be
	 * created.
	 */
	protected Void connect(String... params)
	{
	
		WebSocketFactory factory = new WebSocketFactory();
	    try
		{
	   		socket= factory.createSocket(ApplicationData.socketUrl + "/collab", 60 * 1000);
			Gson gson = new Gson();
			socket.addHeader("requestData", gson.toJson(joinRequest));
			socket.addListener(new WebSocketAdapter()
			{
				@Override
				public void onTextMessage(WebSocket webSocket, String s)
				{
					// Each text frame is parsed as a JSON object, and messages without user info
					// are ignored.
					JsonObject jm = (JsonObject) new JsonParser().parse(s);
					final NetworkMessage msg = new NetworkMessage(jm);
					
					try
					{
						if(msg.getUserInfo() != null)
						{
							// Signalling is forwarded only once rtcSession exists, which happens
							// at the end of onConnected; signalling that arrives earlier is
							// dropped.
							if(msg.getType().equals(NetworkMessage.MessageType.webrtc.name()))
							{
								if (rtcSession != null)
								{
									for (INetworkUserAction networkAction : msg.getActions())
									{
										if (networkAction instanceof WebRTCMessage)
										{
											rtcSession.onMessage((WebRTCMessage) networkAction);
										}
									}
								}
							}
							else if(msg.getType().equals(NetworkMessage.MessageType.user.name()))
							{
								for (INetworkUserAction networkAction : msg.getActions())
									if (networkAction instanceof UserActionMessage)
									{
										final UserActionMessage action = (UserActionMessage) networkAction;

										// A join is answered with a hello addressed back to the
										// joiner, so a newcomer learns who is already present; a
										// hello only records the sender.
										if(action.type.equals(UserActionMessage.Type.join.name())){
											sessionUsers.put(action.from, action.from);
											sendUserAction(UserActionMessage.Type.hello, action.from, "currently in the session");
										}
										else if(action.type.equals(UserActionMessage.Type.hello.name())){
											sessionUsers.put(action.from, action.from);
										}
										else if(action.type.equals(UserActionMessage.Type.exit.name())){
											sessionUsers.remove(action.from);
										}

										// The toast shows action.data, which sendUserAction fills
										// with the sender's name and the event text.
										canvasActivity.runOnUiThread(new Runnable() {
											public void run() {
									   			Toast.makeText(canvasActivity, action.data , Toast.LENGTH_LONG).show();
											}
										});
									}

							}
							else{
								// Any other type carries drawing actions, which are applied on the
								// UI thread before one canvas refresh. An exception in one action
								// skips the rest of that message and the refresh.
								canvasActivity.runOnUiThread(new Runnable() {
									public void run() {
										try
										{
											for (INetworkUserAction networkAction : msg.getActions())
											{
												networkAction.performAction(canvasActivity.getCanvas());
											}

											canvasActivity.refreshCanvas();
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								});
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
 					}
				}
				@Override
					public void onDisconnected(WebSocket webSocket, WebSocketFrame frame, WebSocketFrame frame2, boolean closedByServer) throws Exception
					{
					Log.e("Websocket","Closing Closed ");
					// Skipped after leaveSession because closing is then true. Otherwise the
					// session is detached so canvas edits stop being sent, and a retry is offered.
					// The retry passes the current uploadData, which is false once an upload has
					// run.
					if(!closing) {
					    canvasActivity.getCanvas().sessionItem = null;
						canvasActivity.getCanvasController().setNetworkClient(null);
						canvasActivity.runOnUiThread(new Runnable() {
							public void run() {
								Snackbar snackbar = Snackbar.make(
										canvasActivity.findViewById(R.id.drawing_canvas),
										"Network connection close", Snackbar.LENGTH_INDEFINITE);
								snackbar.setAction("RETRY", new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.e("retry", "retry connection again");
										canvasActivity.joinSession(joinRequest, sessionItem, (uploadData));
									}
								});
								snackbar.show();
							}
						});
					}
						super.onDisconnected(webSocket, frame, frame2, closedByServer);
					}
				@Override
					public void onError(WebSocket webSocket, WebSocketException throwable) throws Exception
					{
					// Unlike onDisconnected, this path ignores closing: it always detaches the
					// client, stops the call and offers a retry.
					Log.e("Websocket","Error Closed "+throwable.getMessage());
					canvasActivity.getCanvas().sessionItem = null;
					canvasActivity.getCanvasController().setNetworkClient(null);
					if(rtcSession != null) rtcSession.stopCall();
					canvasActivity.runOnUiThread(new Runnable() {
						public void run() {
							Snackbar snackbar = Snackbar.make(canvasActivity.findViewById(R.id.drawing_canvas), "Network connection error occured!", Snackbar.LENGTH_INDEFINITE);
							snackbar.setAction("RETRY", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									canvasActivity.joinSession(joinRequest, sessionItem, (uploadData));
								}
							});
							snackbar.show();
						}
					});
				super.onError(webSocket, throwable);
					}
				@Override
					public void onConnected(final WebSocket webSocket, Map<String, List<String>> headers)
					{
					Log.e("Websocket","Websocket connect ");
						canvasActivity.getCanvas().sessionItem = sessionItem;
						// Both send methods stamp each message with the username and the canvas
						// pan and zoom read at send time; send uses the given type, while
						// sendTrace always uses trace.
						networkClient = new NetworkActionManager.NetworkClient()
						{
							@Override
							public void send(NetworkMessage.MessageType type, INetworkUserAction... actions)
							{
								NetworkUserInfo ui = new NetworkUserInfo();
								ui.username = canvasActivity.getUsername();
								ui.panx = canvasActivity.getCanvas().offsetX;
								ui.pany = canvasActivity.getCanvas().offsetY;
								ui.zoom = canvasActivity.getCanvas().scale;
								
								NetworkMessage msg = new NetworkMessage(type, ui, actions);
								
								try
								{
									socket.sendText(msg.writeJson().toString());
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Toast.makeText(canvasActivity, "send network failed", Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void sendTrace(INetworkUserAction... actions)
							{
								NetworkUserInfo ui = new NetworkUserInfo();
								ui.username = canvasActivity.getUsername();
								ui.panx = canvasActivity.getCanvas().offsetX;
								ui.pany = canvasActivity.getCanvas().offsetY;
								ui.zoom = canvasActivity.getCanvas().scale;
								
								NetworkMessage msg = new NetworkMessage(NetworkMessage.MessageType.trace, ui, actions);
								
								try
								{
									socket.sendText(msg.writeJson().toString());
								}
								catch (Exception e)
								{
									e.printStackTrace();
									Toast.makeText(canvasActivity, "send message failed", Toast.LENGTH_SHORT).show();
									
								}
								
							}
						};
	
						// Installing the client here is what lets local canvas edits reach the
						// session.
						canvasActivity.getCanvasController().setNetworkClient(networkClient);

						Log.e("Websocket","upload data: " + uploadData);
						// Reads the canvas on the UI thread and sends entities, then connectors,
						// then free strokes as one data message. uploadData is cleared afterwards,
						// so a later retry does not upload again.
						if(uploadData){
							canvasActivity.runOnUiThread(new Runnable() {
								public void run() {
							Log.e("websocket","upload data");
							List<INetworkUserAction> actions = new ArrayList<INetworkUserAction>();

							for(GraphicalEntity ie : canvasActivity.getCanvas().getEntities()){
								JsonObject entity = DiagramJson.entityToJson(ie);
								actions.add(new CreateEntityMessage(entity));
							}

							for(GraphicalRelationship cell : canvasActivity.getCanvas().getConnectors()){
								JsonObject item = DiagramJson.relationshipToJson(cell);
								actions.add(new CreateRelationshipMessage(item));

							}

							for(Stroke stroke : canvasActivity.getCanvas().getStorage().getStrokes()){
								JsonObject item = DiagramJson.strokeToJson(stroke);

								actions.add(new CreateFreeStrokeMessage(item));
							}

							networkClient.send(NetworkMessage.MessageType.data, actions.toArray(new INetworkUserAction[actions.size()]));
							uploadData = false;
								}
							});
						}

						// Created only after networkClient exists because the call is given that
						// client, along with the auth id. The join notice comes last because
						// sendUserAction sends nothing while networkClient is null.
						rtcSession = new WebRtcClient(context, joinRequest.auth.authId.toString(), networkClient);
						rtcSession.startCall();
						sendUserAction(UserActionMessage.Type.join, "all", "has joined the session");
					}
			});
			socket.connectAsynchronously();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Offers the same retry path as onDisconnected.
			Snackbar snackbar = Snackbar.make(canvasActivity.findViewById(R.id.drawing_canvas), "Error - please check network and retry again ", Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction("RETRY", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("retry", "retry connection again");
					canvasActivity.joinSession(joinRequest, sessionItem, (uploadData));
				}
			});
			snackbar.show();
		}
		
		return null;
	}

	public boolean isMicrophoneMuted()
	{
		// AudioManager's microphone mute is device-wide, not tied to the call.
		AudioManager audioManager = (AudioManager) canvasActivity.getSystemService(Context.AUDIO_SERVICE);
		
		return audioManager.isMicrophoneMute();
	}
	
	public void setMicrophoneMuted(boolean mute)
	{
		AudioManager audioManager = (AudioManager) canvasActivity.getSystemService(Context.AUDIO_SERVICE);
		
		audioManager.setMicrophoneMute(mute);
		Log.e("mute","am muted: "+audioManager.isMicrophoneMute() +" isMute: "+mute);
	}
	
	/**
	 * Order matters: the exit notice goes out while the socket is still open, and closing is set
	 * before disconnect so onDisconnected offers no retry. The microphone is unmuted and canvas
	 * attachments are cleared even if the socket was already closed.
	 */
	public void leaveSession(){
		sendUserAction(UserActionMessage.Type.exit, "all", "has exited the session");
		
		if(rtcSession != null) rtcSession.stopCall();
		
		if(socket != null && socket.isOpen()){
			closing = true;
			socket.disconnect();
		}
		
		setMicrophoneMuted(false);
		
		canvasActivity.getCanvas().getAttachments().clear();
		
	}

	/**
	 * With a cached profile the message is sent at once. Otherwise the auth message is posted to
	 * the userProfile endpoint, and the reply is parsed, cached and used to send from the
	 * callback; a result code of 1 sends nothing. data becomes first name, last name and text,
	 * such as "Firstname Lastname has joined the session".
	 */
	private void sendUserAction(UserActionMessage.Type type, String to, String data)
	{
		// use the stored user profile, otherwise query it from the server first,
		// then send the userAction message
		ApplicationData app = (ApplicationData) context.getApplicationContext();
		UserItem up = app.getUserProfile();
		
		if (up == null){
			final NetworkAuthMessage auth = app.getAuthMessage();
			Gson gson = new Gson();
			
			final String url = ApplicationData.serverUrl + "/userProfile";
			
			PostRequestTask post = new PostRequestTask(url, gson.toJson(auth));
			post.setListener(new ResultCallback()
			{
				@Override
				public void onResult(int code, String result)
				{
					if(code != 1){
						Log.e("UserProfile", "response: "+result);
						Gson g = new Gson();
						UserItem ui = g.fromJson(result, UserItem.class);
						
						app.saveUserProfile(ui);
						UserActionMessage action = new UserActionMessage();
						action.from = joinRequest.auth.authId.toString();
						action.to = to;
						action.data = String.format("%s %s %s", ui.firstname, ui.lastname,data);
						action.type = type.name();
						
						if(networkClient != null)
							networkClient.send(NetworkMessage.MessageType.user, action);
						
					}
				}
			});
			post.execute();
		}
		else{
			UserActionMessage action = new UserActionMessage();
			action.from = joinRequest.auth.authId.toString();
			action.to = to;
			action.data = String.format("%s %s %s", up.firstname, up.lastname,data);
			action.type = type.name();
			if(networkClient != null)
				networkClient.send(NetworkMessage.MessageType.user, action);
			
		}
	}
	

	}
