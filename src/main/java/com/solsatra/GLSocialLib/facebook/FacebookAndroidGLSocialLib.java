/*
 * Connects native game code to the Facebook Android SDK. Static entry points post Graph API, FQL
 * and publish requests to FacebookAndroidGLSocialLibThread.m_handler, and each response goes to
 * ParseServerResponse. Dialog results go to ParseServerDialogResponse or to
 * Game.nativeFacebookCallback. Static methods read the activity and context of the last
 * constructed instance, so the constructor must run before Init creates a session or any request
 * uses them. Login and logout share one status callback, which reports login results to native
 * code. Publishing calls that lack publish_actions store their arguments in static fields and
 * request the permission; handlePendingAction replays them once the session reports an updated
 * token.
 */
package com.solsatra.GLSocialLib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookGraphObjectException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.solsatra.android.ANMP.GloftZRHM.Game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static apart from the constructor, the instance fields and onActivityResult, so
 * the whole class acts as one shared Facebook state per process.
 */
public class FacebookAndroidGLSocialLib {

	public native static void nativeInit();

	public native static void nativeOnFBDataLoad(String dataLoaded);

	/**
	 * Called by ParseServerDialogResponse when a dialog ends with no exception and no error_code
	 * in its result values.
	 */
	public native static void nativeOnFBDialogDidComplete();

	/**
	 * Called by ParseServerDialogResponse only when the dialog's exception is a
	 * FacebookOperationCanceledException.
	 */
	public native static void nativeOnFBDialogDidNotComplete();

	/**
	 * Receives either the exception text or the error_msg value from a dialog result.
	 */
	public native static void nativeOnFBFailWithError(String type);

	/**
	 * Records which publishing call is waiting for publish_actions; handlePendingAction uses it to
	 * pick the method to replay.
	 */
	private static enum PendingAction {
		PENDING_NONE, PENDING_POST_TO_WALL, PENDING_POST_TO_WALL_WITHOUT_DIALOG, PENDING_POST_OPENGRAPH
	}

	/**
	 * Set by the constructor, replacing any earlier instance; it stays null until then, and the
	 * static methods dereference it for their activity and context.
	 */
	public static FacebookAndroidGLSocialLib s_instance;

	private static String s_appId;
	private static String s_gameExtension;

	/**
	 * Holds only one pending action at a time; a later publish request that also lacks permission
	 * overwrites both the kind and the stored arguments.
	 */
	private static PendingAction pendingAction = PendingAction.PENDING_NONE;

	/**
	 * Created and started by Init, once per call; every request method posts its work to this
	 * thread's handler.
	 */
	private static FacebookAndroidGLSocialLibThread m_Thread;

	/**
	 * The only permission the publishing methods request; hasPublishPermission looks for the same
	 * name.
	 */
	private static final List<String> PUBLISH_PERMISSION = Arrays
			.asList("publish_actions");
	private String[] m_permissions;
	private Context m_context;
	private Activity m_activity;

	/**
	 * True while a login result is still owed to native code; onSessionStateChange reports it once
	 * and then clears it.
	 */
	private static boolean s_isLoginRequest = false;
	/**
	 * Set by Logout and cleared on CLOSED; while it is true and no login is pending, state changes
	 * do not replay a pending action.
	 */
	private static boolean s_isLogoutRequest = false;

	/**
	 * Shared by Login, Logout and the login open request, so every state change of the session
	 * they manage goes through onSessionStateChange.
	 */
	private static Session.StatusCallback LoginCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// OPENED_TOKEN_UPDATED is not marked here, so a token update after a permission
			// request keeps the flag false and can reach the pending-action branch.
			if (state == SessionState.OPENED || state == SessionState.OPENING)
				s_isLoginRequest = true;
			onSessionStateChange(session, state, exception);
		}

	};

	/**
	 * The activity is used for the login, permission and request dialogs, and the context for
	 * session building and the feed dialog.
	 */
	public FacebookAndroidGLSocialLib(Activity activity, Context iContext) {
		m_activity = activity;
		m_context = iContext;
		s_instance = this;
	}

	/**
	 * Reads the Graph node whose path is the app id; the result is only checked and logged by
	 * ParseServerResponse.
	 */
	public static void GetApp() {

		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetApp");
					}
				};
				Request request = Request.newGraphPathRequest(Session
						.getActiveSession(), s_appId, callback);
				request.executeAsync();
			}
		});
	}

	/**
	 * The user list is ignored and only the raw response is passed on; exceptions raised while
	 * building or starting the request are logged on the handler thread and not rethrown.
	 */
	public static void GetFriends() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				try {
					final Request.GraphUserListCallback callback = new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							ParseServerResponse(response, "GetFriends");
						}
					};
					Request.executeMyFriendsRequestAsync(Session
							.getActiveSession(), callback);
				} catch (FacebookGraphObjectException e) {
					Log.w("FacebookAndroidGLSocialLib",
							"FacebookGraphObjectException in GetFriends"
									+ e.toString());
				} catch (Exception e) {
					Log.w("FacebookAndroidGLSocialLib",
							"Exception in GetFriends" + e.toString());
				}
			}
		});
	}

	/**
	 * in a nutshell : us : uid1 , friend : uid2
	 *
	 * @param isAllFriends
	 *            get All friends or the ones who use the app?
	 * @param isPlaying
	 *            get playing friends or not?
	 */
	public static void GetFriendsData(final boolean isAllFriends,
			final boolean isPlaying, final int start, final int limit) {
		// The start and limit values go into the FQL text exactly as given, as OFFSET and LIMIT.
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				// The active session's token is sent as an explicit access_token parameter, in
				// addition to the session passed to the Request.
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);

				String query = "SELECT uid,name,profile_update_time,sex,pic FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me())";
				// The is_app_user filter goes after the subquery's closing parenthesis, so it
				// filters the outer user rows. For example, isAllFriends=false, isPlaying=true,
				// start=0, limit=25 appends " AND is_app_user = 1 LIMIT 25 OFFSET 0".
				if (!isAllFriends) {
					query = query + " AND is_app_user = ";
					if (isPlaying) {
						query = query + "1";
					} else {
						query = query + "0";
					}
				}
				query = query + " LIMIT " + limit + " OFFSET " + start;
				params.putString("q", query);
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetFriendsData");
					}
				};
				// A GET on /fql with the q parameter runs the query, and the answer goes only to
				// ParseServerResponse.
				Request queryRequest = new Request(Session.getActiveSession(),
						"/fql", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	/**
	 * Runs the same query as GetFriendsData with isAllFriends false and isPlaying true, but
	 * selects only uid and has no LIMIT or OFFSET.
	 */
	public static void GetFriendsInGame() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);

				params
						.putString(
								"q",
								"SELECT uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = 1");
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetFriendsInGame");
					}
				};
				Request queryRequest = new Request(Session.getActiveSession(),
						"/fql", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	/**
	 * The counterpart of GetFriendsInGame for friends whose is_app_user is 0, again with uid only
	 * and no paging.
	 */
	public static void GetFriendsNotPlaying() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);

				params
						.putString(
								"q",
								"SELECT uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = 0");
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetFriendsNotPlaying");
					}
				};
				Request queryRequest = new Request(Session.getActiveSession(),
						"/fql", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	/**
	 * The GraphUser argument is ignored; only the response reaches ParseServerResponse.
	 */
	public static void GetMyInfo() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Request.newMeRequest(Session.getActiveSession(),
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								ParseServerResponse(response, "GetMyInfo");
							}
						}).executeAsync();
			}
		});
	}

	/**
	 * Asks /me for the picture field alone; note that the tag passed to ParseServerResponse starts
	 * with a lowercase g.
	 */
	public static void GetPicture() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);
				params.putString("fields", "picture");
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "getPicture");
					}
				};
				Request queryRequest = new Request(Session.getActiveSession(),
						"me", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	/**
	 * With an empty path, the Graph ids parameter selects the nodes, so one request returns id,
	 * name, picture and gender for each id in the string.
	 */
	public static void GetUserData(final String ids) {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);
				params.putString("ids", ids);
				params.putString("fields", "id,name,picture,gender");
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetUserData");
					}
				};
				Request queryRequest = new Request(Session.getActiveSession(),
						"", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	/**
	 * Same shape as GetUserData but requests only id and name.
	 */
	public static void GetUserNames(final String uids) {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);
				params.putString("ids", uids);
				params.putString("fields", "id,name");
				Request.Callback callback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						ParseServerResponse(response, "GetUserNames");
					}
				};
				Request queryRequest = new Request(Session.getActiveSession(),
						"", params, HttpMethod.GET, callback);
				queryRequest.executeAsync();
			}
		});
	}

	public static void Init(boolean debugging) {
		Settings.setMode(debugging);
		Utility.setMode(debugging);

		// A session is built only when none is active and an app id is set. If a cached token is
		// found, the session is opened for reading without an OpenRequest, so IsLoggedIn can be
		// true without Login ever running.
		if ((Session.getActiveSession() == null) && (s_appId != null)) {
			Session session = new Session.Builder(s_instance.m_context)
					.setApplicationId(s_appId).build();
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				session.openForRead(null);
			}
			Session.setActiveSession(session);
		}
		m_Thread = new FacebookAndroidGLSocialLibThread();
		m_Thread.start();
	}

	/**
	 * Returns false when no session is active, and otherwise the open state of the active session.
	 */
	public static boolean IsLoggedIn() {
		if (Session.getActiveSession() == null)
			return false;
		return Session.getActiveSession().isOpened();
	}

	/**
	 * Trace: when already logged in, the open session is kept and the else branch reopens it
	 * through openActiveSession. Otherwise a fresh session in its created state is built and
	 * opened with the read permissions and SSO_WITH_FALLBACK.
	 */
	public static void Login() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null && !IsLoggedIn()) {
					session = null;
				}
				if (session == null) {
					session = new Session.Builder(s_instance.m_context)
							.setApplicationId(s_appId).build();
					Session.setActiveSession(session);
				}
				// Set before either open call, so the first OPENED or CLOSED state that reaches
				// LoginCallback reports to native code.
				s_isLoginRequest = true;
				if (!session.isOpened() && !session.isClosed()) {
					Session.OpenRequest openRequest = new Session.OpenRequest(
							s_instance.m_activity);
					openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					openRequest.setCallback(LoginCallback);

					List<String> permissions = new ArrayList<String>();
					permissions.add("email");
					permissions.add("user_likes");
					permissions.add("read_stream");
					openRequest.setPermissions(permissions);

					session.openForRead(openRequest);
				} else {
					Session.openActiveSession(s_instance.m_activity, true,
							LoginCallback);
				}

			}
		});
	}

	/**
	 * Nothing happens when the active session is already closed.
	 */
	public static void Logout() {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (!session.isClosed()) {
					// The flag is cleared when onSessionStateChange sees CLOSED, so the session
					// must report to it even when it was opened without the login callback.
					s_isLogoutRequest = true;
					session.addCallback(LoginCallback);
					session.closeAndClearTokenInformation();
				}
			}
		});
	}

	/**
	 * Maps a dialog result to exactly one native call. A cancel gives DidNotComplete, any other
	 * exception gives FailWithError with its text, an error_code in the values gives FailWithError
	 * with error_msg, and everything else gives DidComplete.
	 */
	public static void ParseServerDialogResponse(Bundle values,
			FacebookException error, String request) {
		if (error != null) {
			if (!(error instanceof FacebookOperationCanceledException)) {
				Log.w("FacebookAndroidGLSocialLib", "Network Error while "
						+ request + ":" + error.toString());
				nativeOnFBFailWithError(error.toString());
			} else {
				nativeOnFBDialogDidNotComplete();
			}
		} else if (!values.isEmpty() && values.getString("error_code") != null) {
			nativeOnFBFailWithError(values.getString("error_msg"));
		} else {
			nativeOnFBDialogDidComplete();
		}
	}

	/**
	 * Only logs. A response error is logged with the caller's tag; otherwise the JSON is checked
	 * for an error key, and a null graph object ends in the generic catch.
	 */
	public static void ParseServerResponse(Response response,
			String callfunction) {

		if (response.getError() != null) {
			Log.w("FacebookAndroidGLSocialLib", "Error in " + callfunction
					+ " Request: " + response.getError().getErrorMessage());
		} else {
			try {
				GraphObject obj = response.getGraphObject();
				JSONObject jsonObject = obj.getInnerJSONObject();
				if (!jsonObject.has("error"))
					return;
				jsonObject.getString("error");
			} catch (JSONException e) {
				Log.w("FacebookAndroidGLSocialLib",
						"Error when tokenizing json response: " + e.toString());
			} catch (Exception e) {
				Log.w("FacebookAndroidGLSocialLib", "Error: " + e.toString());
			}
		}
	}

	/**
	 * Builds and shows the feed dialog directly, so callers must be on the UI thread;
	 * PostToWall_facade arranges that. gameName must be non-null because isEmpty is called on it,
	 * and an empty name selects the fixed caption.
	 */
	public static void PostToWall(String msg, String link, String title,
			String picture, String description, String gameName) {

		Bundle params = new Bundle();
		params.putString("app_id", s_appId);
		params.putString("link", link);
		params.putString("name", title);
		params.putString("picture", picture);
		if (gameName.isEmpty()) {
			params.putString("caption", "by Solsatra");
		} else {
			params.putString("caption", gameName);
		}
		params.putString("description", description);
		params.putString("message", msg);
		// The dialog is built from the stored context rather than the activity, and its outcome
		// goes through ParseServerDialogResponse.
		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
				s_instance.m_context, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						ParseServerDialogResponse(values, error, "PostToWall");
					}

				}).build();
		feedDialog.show();

	}

	/**
	 * Posts straight to the user's feed with no dialog. Without publish_actions it saves its
	 * arguments and asks for the permission, and the post is replayed by handlePendingAction after
	 * the token update.
	 */
	public static void PostToWallWithoutDialog(final String msg,
			final String link, final String title, final String picture,
			final String description, final String gameName) {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (!hasPublishPermission()) {
					// Permissions can only be asked for on an open session.
					if (session == null || !session.isOpened())
						return;
					// The WALL_ fields are shared with PostToWall_facade, so this overwrites any
					// arguments a pending dialog post had stored.
					pendingAction = PendingAction.PENDING_POST_TO_WALL_WITHOUT_DIALOG;

					WALL_msg = msg;
					WALL_link = link;
					WALL_title = title;
					WALL_pictureUrl = picture;
					WALL_description = description;
					WALL_gameName = gameName;

					session.requestNewPublishPermissions((new Session.NewPermissionsRequest(
							FacebookAndroidGLSocialLib.s_instance.m_activity,
							PUBLISH_PERMISSION)));
					return;
				}

				Bundle params = new Bundle();
				params.putString("app_id", s_appId);
				params.putString("link", link);
				params.putString("name", title);
				params.putString("picture", picture);
				if (gameName.isEmpty()) {
					params.putString("caption", "by Solsatra");
				} else {
					params.putString("caption", gameName);
				}
				params.putString("description", description);
				params.putString("message", msg);

				final Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {
						ParseServerResponse(response,
								"PostToWallWithoutDialog");
					}
				};

				// Sends the same parameters the dialog would use as a POST to me/feed; the outcome
				// is only logged and no native callback is made.
				final Request request = new Request(session, "me/feed", params,
						HttpMethod.POST, callback);
				request.executeAsync();

			}
		});
	}

	/**
	 * Entry point for the dialog post. The permission check and argument storage run on the
	 * handler thread, and only the dialog itself moves to the UI thread.
	 */
	public static void PostToWall_facade(final String msg, final String link,
			final String title, final String picture,
			final String description, final String gameName) {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (!hasPublishPermission()) {
					// Permissions can only be asked for on an open session.
					if (session == null || !session.isOpened())
						return;
					pendingAction = PendingAction.PENDING_POST_TO_WALL;

					WALL_msg = msg;
					WALL_link = link;
					WALL_title = title;
					WALL_pictureUrl = picture;
					WALL_description = description;
					WALL_gameName = gameName;

					session.requestNewPublishPermissions((new Session.NewPermissionsRequest(
							FacebookAndroidGLSocialLib.s_instance.m_activity,
							PUBLISH_PERMISSION)));
					return;
				}
				// With publish permission the dialog is shown on the UI thread. Without it, the
				// arguments are stored and replayed later.
				s_instance.m_activity.runOnUiThread(new Runnable() {
					public void run() {
						PostToWall(msg, link, title, picture, description, gameName);
					}
				});
			}
		});

	}

	/**
	 * Read by Init and Login to build sessions, used as the GetApp path, and sent as app_id by the
	 * dialogs and the feed post.
	 */
	public static void SetAppId(String appId) {
		s_appId = appId;
	}

	public static void SetGameExtension(String gameExtension) {
		s_gameExtension = gameExtension;
	}

	/**
	 * Used by the request methods for their explicit access_token parameter.
	 */
	public static String getAccessToken() {
		Session session = Session.getActiveSession();
		return session.getAccessToken();
	}

	/**
	 * The hosting activity must forward its results here so the login and permission flows started
	 * by this class can finish and trigger LoginCallback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(
				FacebookAndroidGLSocialLib.s_instance.m_activity, requestCode,
				resultCode, data);
	}

	private static void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but
		// we assume they
		// will succeed.
		pendingAction = PendingAction.PENDING_NONE;

		// Each replay goes back through the public method, which checks the permission again; if
		// it is still missing, pendingAction is set and the permission is requested again.
		switch (previouslyPendingAction) {
		case PENDING_POST_TO_WALL:
			PostToWall_facade(WALL_msg, WALL_link, WALL_title,
					WALL_pictureUrl, WALL_description, WALL_gameName);
			break;
		case PENDING_POST_TO_WALL_WITHOUT_DIALOG:
			PostToWallWithoutDialog(WALL_msg, WALL_link, WALL_title,
					WALL_pictureUrl, WALL_description, WALL_gameName);
			break;
		case PENDING_POST_OPENGRAPH:
			postOpenGraphAction(OPENGRAPH_appNamespace, OPENGRAPH_action,
					OPENGRAPH_objectUrl, OPENGRAPH_objectType);
			break;
		default:
			break;
		}
	}

	/**
	 * True only when a session is active and its granted permissions include publish_actions.
	 */
	public static boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null
				&& session.getPermissions().contains("publish_actions");
	}

	/**
	 * Order of checks: an exception comes first, then a pending login, then a pending logout. Only
	 * when none of these applies can an OPENED_TOKEN_UPDATED state replay a pending publish
	 * action.
	 */
	private static void onSessionStateChange(Session session,
			SessionState state, Exception exception) {
		if (exception != null) {
			Log.w("FacebookAndroidGLSocialLib", "Error while authorizing:"
					+ exception.toString());
			// On an error the pending action and the login flag are both dropped; a login in
			// progress is reported to native code as failed.
			if (pendingAction != PendingAction.PENDING_NONE || s_isLoginRequest) {
				if (s_isLoginRequest)
					Game.nativeFacebookCallback(1, true, "{\"login\":false}");
				pendingAction = PendingAction.PENDING_NONE;
				s_isLoginRequest = false;
			}
		} else {
			if (s_isLoginRequest) {
				// 1: login callback
				if (state == SessionState.CLOSED
						|| state == SessionState.CLOSED_LOGIN_FAILED) {
					s_isLoginRequest = false;
					Game.nativeFacebookCallback(1, true, "{\"login\":false}");
				} else if (state == SessionState.OPENED
						|| state == SessionState.OPENED_TOKEN_UPDATED) {
					s_isLoginRequest = false;
					Game.nativeFacebookCallback(1, true, "{\"login\":true}");
				}
			} else if (s_isLogoutRequest) {
				if (state == SessionState.CLOSED) {
					s_isLogoutRequest = false;
				}
			} else {
				// For example, PostToWallWithoutDialog without permission sets
				// PENDING_POST_TO_WALL_WITHOUT_DIALOG. The later OPENED_TOKEN_UPDATED arrives with
				// both flags false and lands here.
				if (pendingAction != PendingAction.PENDING_NONE
						&& state == SessionState.OPENED_TOKEN_UPDATED) {
					handlePendingAction();
					return;
				}
			}
		}
	}

	/**
	 * Arguments saved by PostToWallWithoutDialog or PostToWall_facade while publish_actions is
	 * being requested; handlePendingAction reads them.
	 */
	private static String WALL_msg;
	private static String WALL_link;
	private static String WALL_title;
	private static String WALL_pictureUrl;
	private static String WALL_description;
	private static String WALL_gameName;
	private static String WALL_uid;

	/**
	 * Arguments saved by postOpenGraphAction for replay after the permission request.
	 */
	private static String OPENGRAPH_appNamespace;
	private static String OPENGRAPH_action;
	private static String OPENGRAPH_objectUrl;
	private static String OPENGRAPH_objectType;

	/**
	 * Posts an Open Graph action with objectType as the parameter name. For example, namespace
	 * "game", action "beat", type "level" and URL "u" post level=u to /me/game:beat.
	 */
	public static void postOpenGraphAction(final String appNamespace,
			final String action, final String objectUrl,
			final String objectType) {
		FacebookAndroidGLSocialLibThread.m_handler.post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (!hasPublishPermission()) {
					// Permissions can only be asked for on an open session.
					if (session == null || !session.isOpened())
						return;
					pendingAction = PendingAction.PENDING_POST_OPENGRAPH;

					OPENGRAPH_appNamespace = appNamespace;
					OPENGRAPH_action = action;
					OPENGRAPH_objectUrl = objectUrl;
					OPENGRAPH_objectType = objectType;
					session.requestNewPublishPermissions((new Session.NewPermissionsRequest(
							FacebookAndroidGLSocialLib.s_instance.m_activity,
							PUBLISH_PERMISSION)));
					return;
				}

				final String accessToken = getAccessToken();
				final Bundle params = new Bundle();
				params.putString("access_token", accessToken);
				params.putString(objectType, objectUrl);
				String requestStr = "/me/" + appNamespace + ":" + action;
				final Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {
						ParseServerResponse(response, "postOpenGraphAction");
					}
				};
				final Request request = new Request(Session.getActiveSession(),
						requestStr, params, HttpMethod.POST, callback);

				request.executeAsync();
			}
		});
	}

	public static void sendGameRequestToFriends(final String uids,
			final String message, final String title) {

		// Runs on the UI thread of Game.instance, but the dialog is built with the stored activity
		// and the active session; uids is passed as the to value.
		Game.instance.runOnUiThread(new Runnable() {
			public void run() {
				Bundle gameRequest = new Bundle();
				gameRequest.putString("app_id", s_appId);
				gameRequest.putString("notification_text", title);
				gameRequest.putString("message", message);
				gameRequest.putString("to", uids);
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
						s_instance.m_activity, Session.getActiveSession(),
						gameRequest)).setOnCompleteListener(
						new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								// Callback 2 reports success only for non-empty values with no
								// error, and always passes an empty JSON string. A cancelled or
								// failed dialog (values null) reports failure.
								if (values != null) {
									String jString = "";
									// 2: send request to friends callback
									Game.nativeFacebookCallback(2,
											!values.isEmpty() && error == null,
											jString);
								} else {
									Game.nativeFacebookCallback(2, false, "");
								}
							}

						}).build();
				requestsDialog.show();

			}
		});

	}

}
