/*
 * Runs Facebook operations on Android as subclasses of ShareFacebookRequest. Some only set a Graph
 * API path and parameters for the base class to run. Others override performRequest to show an SDK
 * dialog or start an HTTP download, then report through the ShareFacebookObject's
 * handleExternalRequest methods. Publishing requests check the current access token for
 * publish_actions on the UI thread, and start a publish login instead of posting when it is
 * missing. Several requestDidLoad overrides chain a follow-up request that takes over the original
 * id, while their own mRequestId gets a "dismissing-request:" prefix. getDiffYears supplies the
 * whole-year age used by the credentials request.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of platform specific facebook requests
 */
public class RSEngineFacebookRequests {
	
	/**
	 * Posts a link, name, caption, message and optional picture to the user's feed as a POST to
	 * me/feed.
	 */
	public static class RSFacebookPostFeedRequest extends ShareFacebookRequest {

		public RSFacebookPostFeedRequest(String requestId, ShareFacebookFeed postFeed) {
			super(requestId, "POST", "me/feed", null);

			// Only picture is conditional: it is added when postImg is non-null, while the other
			// keys are put even if their values are null.
			Map<String, String> map = new HashMap<String, String>();
			map.put("link", postFeed.appLink);
			map.put("name", postFeed.appName);
			map.put("caption", "by Example Games");
			map.put("message", postFeed.postDescription);
			if (postFeed.postImg != null) {
				map.put("picture", postFeed.postImg);
			}
			
			setRequestParameters(map);
		}
		
		/**
		 * Skips the permission check in performRequest and runs the base-class Graph request
		 * directly; it is reached only once publish_actions is found in the token.
		 */
		public void performOriginalRequest(Activity activity, ShareFacebookObject fb) {
			super.performRequest(activity, fb);			
		}
		
		@Override 
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			final Activity fa = activity;
			final ShareFacebookObject refFbo = fb;
			final RSFacebookPostFeedRequest request = this;
			// With no current token nothing happens. Without publish_actions, a publish-permission
			// login is started and the post is not sent in this call.
			activity.runOnUiThread(new Runnable() {
	     		@Override
	     		public void run() {
	     			Log.i("RSFacebookPostFeedRequest", "performRequest.run()");
	     			AccessToken accessToken = AccessToken.getCurrentAccessToken();
	     			if (accessToken != null) {
	     				Set<String> grantedPermissions = accessToken.getPermissions();
	     				Log.i("RSFacebookPostFeedRequest", "permissions " + grantedPermissions.toString());
	     				if (!grantedPermissions.contains("publish_actions")) {
	     					LoginManager.getInstance().logInWithPublishPermissions(fa, Arrays.asList("publish_actions"));
	     				} else {
	     					request.performOriginalRequest(fa, refFbo);
	     				}	
	     			}
	     		}
			});
		}
	};
	
	/**
	 * Shares mFeed through the SDK ShareDialog; the "GET" and "NA" passed to super go unused,
	 * because this override never calls the base performRequest.
	 */
	public static class RSFacebookPublishLinkViaDialogRequest extends ShareFacebookRequest {

		ShareFacebookFeed mFeed;
		
		RSFacebookPublishLinkViaDialogRequest(String _requestId, ShareFacebookFeed postFeed) {
			super(_requestId, "GET", "NA", null);
			mFeed = new ShareFacebookFeed(postFeed);	
		}
		
		@Override
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			final Activity fa = activity;
			final ShareFacebookObject refFbo = fb;
			final String _requestId = mRequestId;
			
			final ShareDialog shareDialog = new ShareDialog(fa);
			// The callback is registered with the object's CallbackManager before the dialog is
			// shown, so the dialog's activity result can reach it.
			shareDialog.registerCallback(fb.getCallbackManager(), new FacebookCallback<Sharer.Result>() {
			    @Override
			    public void onSuccess(Sharer.Result result) {
			    	boolean cancelled = false;
			    	// A success with a null or empty post id is treated as a cancellation;
			    	// otherwise the post id becomes the result string.
			    	if (result.getPostId() == null || result.getPostId().isEmpty()) {
			    		cancelled = true;
			    	}
			    	
			    	if (cancelled) {
			    		refFbo.handleExternalRequestCancelled(_requestId);
			    	} else {
			    		refFbo.handleExternalRequestLoaded(_requestId, result.getPostId(), null, null);			    			
			    	}
			    }

			    @Override
			    public void onCancel() {
			    	refFbo.handleExternalRequestCancelled(_requestId);
			    }

			    @Override
			    public void onError(FacebookException error) {
			    	refFbo.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "PublishLinkViaDialog failed"));
			    }
			});
			
	     	// Each non-null feed field sets its matching content field and null ones are left
	     	// unset; appLink and postImg are parsed into Uris.
	     	fa.runOnUiThread(new Runnable() {
	     		@Override
	     		public void run() {
				      	ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
			        	if (mFeed.appName != null) {
				      		builder = builder.setContentTitle(mFeed.appName);
				      	}
				      		
			        	if (mFeed.appLink != null) {
			        		builder = builder.setContentUrl(Uri.parse(mFeed.appLink));
			        	}

				      	if (mFeed.postDescription != null) {
			        		builder = builder.setContentDescription(mFeed.postDescription);				      		
				      	}
				      	
				      	if (mFeed.postImg != null) {
				      		builder = builder.setImageUrl(Uri.parse(mFeed.postImg));
				      	}
				      		
				      	shareDialog.show(builder.build());
	     		}
	     	});				
		}	
	}

	/**
	 * Uploads image bytes to me/photos, then, if a pending feed was given, posts that feed linked
	 * to the uploaded photo.
	 */
	public static class RSFacebookUploadPictureWithFeedRequest extends ShareFacebookRequest {

		private ShareFacebookFeed mPendingFeed;	
		
		public RSFacebookUploadPictureWithFeedRequest(String requestId, String attachmentRef, byte[] attachmentImg, boolean withoutStory, ShareFacebookFeed _postFeed) {
			super(requestId, "POST", "me/photos", null);

			Bundle params = new Bundle();
			params.putByteArray("object_attachment", attachmentImg);
			params.putString("caption", attachmentRef);
			params.putBoolean("no_story", withoutStory);
			setRequestParameters(params);
			
			mPendingFeed = _postFeed;
		}

		public void performOriginalRequest(Activity activity, ShareFacebookObject fb) {
			super.performRequest(activity, fb);			
		}
		
		@Override 
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			final Activity fa = activity;
			final ShareFacebookObject refFbo = fb;
			final RSFacebookUploadPictureWithFeedRequest request = this;
			// Same gate as the feed post: no token does nothing, and a missing publish_actions
			// starts a publish login instead of uploading.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					if (accessToken != null) {
						Set<String> grantedPermissions = accessToken.getPermissions();
						Log.i("RSFacebookUploadPictureWithFeedRequest", "permissions " + grantedPermissions.toString());
	 					if (!grantedPermissions.contains("publish_actions")) {
	 						LoginManager.getInstance().logInWithPublishPermissions(fa, Arrays.asList("publish_actions"));
	 					} else {
	 						request.performOriginalRequest(fa, refFbo);
	 					}
					}
				}
			});
		}
		
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, JSONObject objectResponse, JSONArray arrayResponse) {
			try {
				String id = objectResponse.getString("id");
				if (mPendingFeed != null) {
					mPendingFeed.appLink = "https://www.facebook.com/" + id;
				    RSFacebookPostFeedRequest newRequest = new RSFacebookPostFeedRequest(mRequestId, mPendingFeed);
				    // The rename comes after newRequest has captured the original id, so the
				    // queued feed post reports under it.
				    mRequestId = "dismissing-request:" + mRequestId;
					fb.addRequestToQueue(newRequest);
				} else {
					super.requestDidLoad(id, fb, objectResponse, arrayResponse);
				}
			} catch (JSONException e) {
				super.requestDidFail(new FacebookRequestError(-1, "Parse error", "RSFacebookUploadPictureWithFeedRequest: Failed to read photo id"), fb);
			}
		}
	};
	
	/**
	 * Sends an app request through the SDK GameRequestDialog, to a given recipient or to a
	 * filtered friend list.
	 */
	public static class RSFacebookSendRequestToUserDialogRequest extends ShareFacebookRequest {

		String message;
		String to;
		String filter;
		String title;
		
		RSFacebookSendRequestToUserDialogRequest(String _message, String _to, String _filter, String _title, String _requestId) {
			super(_requestId, "GET", "NA", null);	
			message = _message;
			to = _to;
			filter = _filter;
			title = _title;
		}
		
		@Override
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			final Activity fa = activity;
			final ShareFacebookObject refFbo = fb;
			final String _requestId = mRequestId;
			
			final GameRequestDialog requestDialog = new GameRequestDialog(fa);
			requestDialog.registerCallback(fb.getCallbackManager(), new FacebookCallback<GameRequestDialog.Result>() {
			    @Override
			    public void onSuccess(GameRequestDialog.Result result) {
			    	boolean cancelled = false;
			    	// A success with no recipients counts as a cancellation; otherwise it is
			    	// reported as loaded, with no result string.
			    	if (result.getRequestRecipients().isEmpty()) {
			    		cancelled = true;
			    	}
			    	
			    	if (cancelled) {
			    		refFbo.handleExternalRequestCancelled(_requestId);
			    	} else {
			    		refFbo.handleExternalRequestLoaded(_requestId, null, null, null);			    			
			    	}
			    }

			    @Override
			    public void onCancel() {
			    	refFbo.handleExternalRequestCancelled(_requestId);
			    }

			    @Override
			    public void onError(FacebookException error) {
			    	refFbo.handleExternalRequestFailed(_requestId, new FacebookRequestError(-1, error.getMessage(), "RequestToUserDialog failed"));
			    }
			});
			
	     	fa.runOnUiThread(new Runnable() {
	     		@Override
	     		public void run() {
				      	Bundle parameters = new Bundle();
				      	
				      	if (filter != null) {
				      		parameters.putString("filters", filter);
				      	}
				      	
				      	GameRequestContent.Builder builder = new GameRequestContent.Builder();
				      	builder.setMessage(message);
				      	
				      	if (title != null) {
				      		builder.setTitle(title);
				      	}
				      	
				      	// A non-empty to takes priority over filters. The filter matches app_users
				      	// or app_non_users case-insensitively, so to "" with filter "APP_USERS"
				      	// selects APP_USERS, and any other filter value leaves filters unset.
				      	if (to != null && !to.isEmpty()) {
				      		builder.setTo(to);
				      	} else if (filter != null && filter.equalsIgnoreCase("app_users")) {
				      		builder.setFilters(GameRequestContent.Filters.APP_USERS);
				      	} else if (filter != null && filter.equalsIgnoreCase("app_non_users")) {
				      		builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
				      	}
				      		
				      	requestDialog.show(builder.build());
	     		}
	     	});				
		}
	};				

	/**
	 * Fetches the user's id, name, birthday, age_range and gender from me.
	 */
	public static class RSFacebookGetMyCredentialsRequest extends ShareFacebookRequest {

		RSFacebookGetMyCredentialsRequest(String _requestId) {
			super(_requestId, "GET", "me", null);
			Bundle params = new Bundle();
			params.putString("fields", "id,name,birthday,age_range,gender"); 
			setRequestParameters(params);
		}

		/**
		 * Builds quoted fields joined by colons: id, token, name, lowercased gender or ?, and age.
		 * For example, id 42, token abc, name Ann, gender Female and age 30 give
		 * "42":"abc":"Ann":"female":"30".
		 */
		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, JSONObject objectResponse, JSONArray arrayResponse) {
			String ret = "";
			JSONObject obj = objectResponse;
			try {
				ret = "\"" + obj.get("id") + "\":\"" + fb.getAccessToken().getToken() + "\"";
				ret = ret + ":\"" + (obj.has("name")?(String)obj.get("name"):"") + "\"";
				String gender = "?";
				if (obj.has("gender")) {
					gender = (String)obj.get("gender");
					gender = gender.toLowerCase();
				}
				ret = ret + ":\"" + gender + "\"";
				// Age stays -1 unless birthday parses as MM/dd/yyyy; if the result is still zero
				// or less, the minimum of age_range is used instead.
				int age = -1;
				if (obj.has("birthday")) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
					try {
				       Date birthDate = sdf.parse((String)obj.get("birthday"));
				       System.out.println(birthDate);
				       Date now = new Date();
				       age = getDiffYears(birthDate, now);
				    } catch (Exception ex) {
				       ex.printStackTrace();
				    }					
				}
				if (age <= 0 && obj.has("age_range")) {
					try {
					  JSONObject range = (JSONObject)obj.get("age_range");
					  age = range.getInt("min");
					} catch(Exception ex) {
					  ex.printStackTrace();
					}	
				}
				ret = ret + ":\"" + age + "\"";
			} catch (Exception e) {
			}
			// Reached even when building failed, in which case ret is empty or holds only the
			// fields built so far.
			super.requestDidLoad(ret, fb, objectResponse, arrayResponse);
		}
	}
	
	/**
	 * Reports the friends as comma-joined "id":"name" pairs; two friends give "1":"A","2":"B".
	 */
	public static class RSFacebookGetFriendsRequest extends ShareFacebookRequest {

		RSFacebookGetFriendsRequest(String _requestId) {
			super(_requestId, "GET", "me/friends", null);
		}

		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, JSONObject objectResponse, JSONArray arrayResponse) {			
			String ret = "";
			try {
				Object dataObject = objectResponse.get("data");
				if (dataObject instanceof JSONArray) {
					JSONArray array = (JSONArray)dataObject;  
					// Items that are not objects, or lack an id or name, are skipped. A data field
					// that is missing or not an array gives an empty string.
					for(int i=0; i < array.length(); i++) {
						JSONObject obj = null;
						try {
								Object itemObject = array.get(i);
								if (itemObject instanceof JSONObject) {
									obj = (JSONObject)itemObject;
									String pair = "\"" + obj.getString("id") + "\"" + ":\"" + obj.getString("name") + "\"";
									// The comma goes only between pairs, so there is none before
									// the first pair.
									if (ret.length() > 0) {
										ret = ret + ",";
									}
									ret = ret + pair;
								}									
						} catch (JSONException e) {
							continue;
					    }	
					}
				}
			} catch (Exception e) {
			}
			
			super.requestDidLoad(ret, fb, objectResponse, arrayResponse);
		}
	}	
	
	/**
	 * Asks for a friend's picture URL as JSON (redirect=false), then queues a download of that URL
	 * to mPath.
	 */
	public static class RSFacebookGetFriendPictureRequest extends ShareFacebookRequest {

		String mPath;
		String mFriendId;
		
		RSFacebookGetFriendPictureRequest(String _friendId, String _path, int _width, int _height, String _requestId) {
			super(_requestId, "GET", _friendId + "/picture", null);
			Bundle params = new Bundle();
			// Size parameters are sent only when both are positive; otherwise the default picture
			// size is requested.
			if (_width > 0 && _height > 0) {
				params.putString("width", String.format("%d", _width));
				params.putString("height", String.format("%d", _height));
			}				
			params.putString("redirect", "false"); 
			setRequestParameters(params);
			mPath = _path;
			mFriendId = _friendId;
		}

		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, JSONObject objectResponse, JSONArray arrayResponse) {
			
			try {
				Object resultData = objectResponse.get("data");
				if (resultData instanceof JSONObject) {
					JSONObject obj = (JSONObject)resultData;
					String url = obj.getString("url");
					// The query is removed before the extension is taken, and a dot counts only
					// after the last slash or backslash. Given .../p.jpg?x=1, an mPath of /a/b.png
					// becomes /a/b.jpg, and /a/b also becomes /a/b.jpg.
					String urlTail = url;
					int indQuest = urlTail.indexOf('?');
					if (indQuest >= 0) {
						urlTail = urlTail.substring(0, indQuest);
					}
					
					int ind = urlTail.lastIndexOf('.');
					if (ind >= 0 && ind > urlTail.lastIndexOf('/') && ind > urlTail.lastIndexOf('\\')) {
						String addExt = urlTail.substring(ind + 1);
						int fextInd =  mPath.lastIndexOf('.');
						if (fextInd >= 0 && fextInd > mPath.lastIndexOf('/') && fextInd > mPath.lastIndexOf('\\')) {
							mPath = mPath.substring(0, fextInd + 1) + addExt;
						} else {
							mPath = mPath + "." + addExt; 
						}
					}
					
					// Produces the final result "friendId":"path", which the download request
					// reports once it succeeds.
					String _requestResultString = String.format("\"%s\":\"%s\"", mFriendId, mPath);
					
				    RSFacebookDownloadFriendPictureRequest newRequest = new RSFacebookDownloadFriendPictureRequest(url, mPath, _requestResultString, mRequestId);
				    // The download request already holds the original id, so only this request's
				    // own id is prefixed.
				    mRequestId = "dismissing-request:" + mRequestId;
					fb.addRequestToQueue(newRequest);
					
					return;
				}
			} catch (JSONException e) {	
			}
			
			// Reached when data is not an object or has no url; the failure is reported silently.
			super.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to save picture"), fb);
		}
	}
	
	/**
	 * Downloads a URL to a file path and, on success, reports the result string prepared by the
	 * picture request.
	 */
	public static class RSFacebookDownloadFriendPictureRequest extends ShareFacebookRequest {

		String url;
		String path;
		String resultStr;

		RSFacebookDownloadFriendPictureRequest(String _urlToDownload, String _pathToSave, String _resultString, String _requestId) {
			super(_requestId, "GET", "NA", null);
			url = _urlToDownload;
			path = _pathToSave;
			resultStr = _resultString;
		}

		@Override 
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			final Activity fa = activity;
			final ShareFacebookObject refFbo = fb;
			final RSFacebookDownloadFriendPictureRequest request = this;
			// The AsyncTask is created and executed on the UI thread, which AsyncTask requires.
			activity.runOnUiThread(new Runnable() {
	     		@Override
	     		public void run() {
		        	try {
		        		RSFacebookDownloadFriendPictureRequest.DownloadFriendPictureHttpRequest httpRequest = new DownloadFriendPictureHttpRequest(mRequestId, refFbo);
		        		// The download runs in the background, with a 10 s connect and a 10 s read
		        		// timeout, and onPostExecute reports it. A task that fails to start fails
		        		// silently.
		        		httpRequest.execute(url, path);
		        	} catch (Exception e) {
		        		request.requestDidFailSilent(new FacebookRequestError(-1, "facebook", "failed to load picture"), refFbo);
		        	}
				}
         	});
	    }

		class DownloadFriendPictureHttpRequest extends AsyncTask<String, Void, Boolean> {

			private final ShareFacebookObject refFbo;
			private final String requestId;
			
			public DownloadFriendPictureHttpRequest(String rid, ShareFacebookObject fbo) {
				super();
				requestId = rid;
				refFbo = fbo;
			}
			
			@Override
			protected Boolean doInBackground(String... params) {
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse response;
				
				// The result stays false for a non-200 status or an I/O error, and onPostExecute
				// turns that into a failure report.
				boolean result = false;
				
			    try {
			        String url = params[0];
			        String path = params[1];
			        
			        HttpUriRequest request = new HttpGet(url);
			        response = httpclient.execute(request);
			        StatusLine statusLine = response.getStatusLine();
			        int statusCode = statusLine.getStatusCode();
			        if (statusCode == HttpStatus.SC_OK) {
			            HttpEntity r_entity = response.getEntity();
			            
			            File filePath = new File(path);
			            // Missing parent directories are created before the file is opened.
			            filePath.getParentFile().mkdirs();
			            
			            FileOutputStream outputStream = new FileOutputStream(filePath);
			            try {
			                r_entity.writeTo(outputStream);
			            } finally {
			                outputStream.close();
			            }
			            result = true;
			        } else{
			                //Closes the connection.
			        	response.getEntity().getContent().close();
			        	// Throwing here sends the non-200 case into the same IOException catch as
			        	// transport errors.
			        	throw new IOException(statusLine.getReasonPhrase());
			        }
			    } catch (ClientProtocolException e) {
			    } catch (IOException e) {
			    }				
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs on the UI thread with the value returned by doInBackground.
				if (result) {
					refFbo.handleExternalRequestLoaded(requestId, resultStr, null, null);
				} else {
					refFbo.handleExternalRequestFailed(requestId, new FacebookRequestError(-1, "facebbok", "Failed to download friend's picture"));
				}
			}
		}
	}	
	
	/**
	 * Reports failure at once under this request's id, without showing a dialog.
	 */
	public static class RSFacebookLikeDialogRequest extends ShareFacebookRequest {

		String likeObject;
		
		RSFacebookLikeDialogRequest(String _likeObject, String _requestId) {
			super(_requestId, "GET", "NA", null);	
			likeObject = _likeObject;
		}
		
		@Override 
		public void performRequest(Activity activity, ShareFacebookObject fb) {
			fb.handleExternalRequestFailed(mRequestId, new FacebookRequestError(-1, "Not implemented", "Like via dialog failed"));
			return;
	    }
	}
	
	/**
	 * Scans one page of me/likes for an id equal to likeObject, ignoring case, and a match reports
	 * likeObject. Otherwise it follows paging.cursors.after into another checkLike with limit 25.
	 * Any missing or empty paging field ends the search through requestDidCancelLogin.
	 */
	public static class RSFacebookCheckLikeRequest extends ShareFacebookRequest {

		String likeObject;
		RSFacebookCheckLikeRequest(String _likeObject, String _requestId, Map<String, String> _requestParams) {
			super(_requestId, "GET", "me/likes", _requestParams);
			likeObject = _likeObject;
		}

		@Override
		public void requestDidLoad(String result, ShareFacebookObject fb, JSONObject objectResponse, JSONArray arrayResponse) {
			
			try {
				Object dataObject = objectResponse.get("data");
				if (dataObject instanceof JSONArray) {
					JSONArray array = (JSONArray)dataObject;  
					for(int i=0; i < array.length(); i++) {
						JSONObject obj = null;
						try {
								Object itemObject = array.get(i);
								if (itemObject instanceof JSONObject) {
									obj = (JSONObject)itemObject;
									if (obj.getString("id").equalsIgnoreCase(likeObject)) {
										super.requestDidLoad(likeObject, fb, objectResponse, arrayResponse);
										return;
									}
								}									
						} catch (JSONException e) {
							continue;
					    }	
					}
				}
			} catch (Exception e) {
			}
			
			try {
				//in JSON get object at key 'paging', 
				Object pagingObj = objectResponse.get("paging");
				// A missing paging key makes get throw, which also ends in requestDidCancelLogin
				// through the catch below.
				if (pagingObj == null || !(pagingObj instanceof JSONObject)) {
		            super.requestDidCancelLogin(fb);
		            return;
				}
					    
			    //and get from it 'next' and 'cursors'. 
			    String linkNext = ((JSONObject)pagingObj).getString("next");
			    if (linkNext.isEmpty()) {
		            super.requestDidCancelLogin(fb);
		            return;
			    }					    	
				Object cursorsObj = ((JSONObject)pagingObj).get("cursors");
				if (!(cursorsObj instanceof JSONObject)) {
		            super.requestDidCancelLogin(fb);
		            return;
				}
					    
			    //and get from 'cursors' 'after' for later. 
			    String after = ((JSONObject)cursorsObj).getString("after");
			    if (after.isEmpty()) {
		            super.requestDidCancelLogin(fb);
		            return;
			    }
			    
			    Map<String, String> _requestParams = new HashMap<String, String>();
				_requestParams.put("limit", "25");
				_requestParams.put("after", after);
				String requestId = mRequestId;
				mRequestId = "dismissing-request:" + requestId;
				// checkLike is given the original id, and this request keeps the prefixed id set
				// above.
				NativeInterface.getFacebook().checkLike(likeObject, requestId, _requestParams);
				
			} catch (JSONException e) {
	            super.requestDidCancelLogin(fb);
			}			
		}		
	}
	
	/**
	 * Counts whole years as the year difference, less one if last's month and day fall before
	 * first's. From 10 May of year Y, 9 May of Y+24 gives 23 and 10 May gives 24.
	 */
	public static int getDiffYears(Date first, Date last) {
	    Calendar a = Calendar.getInstance();
	    a.setTime(first);
	    Calendar b = Calendar.getInstance();
	    b.setTime(last);
	    int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
	    if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) || 
	        (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
	        diff--;
	    }
	    return diff;
	}
}
