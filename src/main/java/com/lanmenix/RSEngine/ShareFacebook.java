/*
 * Gives callers one entry point to Facebook sharing and queries, forwarding all work to a single
 * ShareFacebookObject. init must be called first, since it creates that object, and setActivity
 * then hands it the activity used for login and posting. Each share or query method wraps its
 * arguments and a caller-chosen requestId into a request object, adds it to the object's queue,
 * and then asks the queue to run. Results reach the caller later, keyed by that requestId. Methods
 * guarded by a null check do nothing before init.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ShareFacebook {

    /**
     * Stays null until init runs; from then on every call goes to this one instance.
     */
    ShareFacebookObject fbo;

    /**
     * If init has not run yet, the activity is dropped, so the usual order is init and then
     * setActivity.
     */
    public void setActivity(Activity activity) {
        if (fbo != null) {
            fbo.setActivity(activity);
        }
    }

    /**
     * Only the first id is kept, because later calls with a different id find fbo already set and
     * are ignored.
     */
    public void init(String facebookId) {
        if (fbo == null) {
            fbo = new ShareFacebookObject(facebookId);
        }
    }

    /**
     * Meant to be fed from the host activity's onActivityResult so that the login result reaches
     * the SDK callback manager; it returns false before init.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (fbo != null)
            return fbo.handleActivityResult(requestCode, resultCode, data);
        return false;
    }

    /**
     * Queue then drain. A request whose id matches one already queued or in flight is rejected,
     * but draining still runs so the queue keeps moving.
     */
    public void postFeed(ShareFacebookFeed Feed, String requestId) {
        if (fbo != null) {
            RSEngineFacebookRequests.RSFacebookPostFeedRequest r = new RSEngineFacebookRequests.RSFacebookPostFeedRequest(requestId, Feed);
            fbo.addRequestToQueue(r);
            fbo.doPostRequestFromQueue();
        }
    }

    public void publishLinkViaDialog(ShareFacebookFeed Feed, String requestId) {
        if (fbo != null) {
            RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest r = new RSEngineFacebookRequests.RSFacebookPublishLinkViaDialogRequest(requestId, Feed);

            fbo.addRequestToQueue(r);
            fbo.doPostRequestFromQueue();
        }
    }

    /**
     * With viaDialog the like goes through a dialog request; without it a plain POST is sent to
     * the Graph path built from the url.
     */
    public void shareLike(String url, boolean viaDialog, String requestId) {
        if (fbo != null) {
            String graphPath;
            if (viaDialog) {
                ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookLikeDialogRequest(url, requestId);
                fbo.addRequestToQueue(r);
                fbo.doPostRequestFromQueue();
            } else {
                // For example, url "12345" gives the path "12345/likes", posted with no
                // parameters.
                graphPath = url + "/likes";
                ShareFacebookRequest r = new ShareFacebookRequest(requestId, "POST", graphPath,
                        null);
                fbo.addRequestToQueue(r);
                fbo.doPostRequestFromQueue();
            }
        }
    }

    public void checkLike(String url, String requestId, Map<String, String> params) {
        if (fbo != null) {
            // The default limit of 25 is applied only when params is null; an empty map is passed
            // on unchanged.
            if (params == null) {
               params = new HashMap<String, String>();
                params.put("limit", "25");
            }
            ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookCheckLikeRequest(url, requestId, params);
            fbo.addRequestToQueue(r);
            fbo.doPostRequestFromQueue();
        }
    }

    public void requestFriends(String requestId) {
        ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookGetFriendsRequest(requestId);
        fbo.addRequestToQueue(r);
        fbo.doPostRequestFromQueue();
    }

    public void requestMyCredentials(String requestId) {
        ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookGetMyCredentialsRequest(requestId);
        fbo.addRequestToQueue(r);
        fbo.doPostRequestFromQueue();
    }

    public void requestFriendPicture(String id, String path, int desiredWidth, int desiredHeight,
                                     String requestId) {
        ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookGetFriendPictureRequest(id, path,
                desiredWidth, desiredHeight, requestId);
        fbo.addRequestToQueue(r);
        fbo.doPostRequestFromQueue();
    }

    public void sendRequestToUsers(String message, String to, String filter, String title, String requestId) {
        ShareFacebookRequest r = new RSEngineFacebookRequests.RSFacebookSendRequestToUserDialogRequest(message, to, filter, title,
                requestId);
        fbo.addRequestToQueue(r);

        fbo.doPostRequestFromQueue();
    }

    /**
     * Logs out of the SDK only, leaving any queued requests in place.
     */
    public void logout() {
        if (fbo != null) {
            fbo.doLogout();
        }
    }

    /**
     * The image bytes, name and noStory flag travel with the feed inside a single queued request.
     */
    public void uploadPictureWithFeed(String name, byte[] image, boolean noStory, ShareFacebookFeed Feed, String requestId) {
        if (fbo != null) {
            RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest r = new RSEngineFacebookRequests.RSFacebookUploadPictureWithFeedRequest(requestId, name, image, noStory, Feed);
            fbo.addRequestToQueue(r);
            fbo.doPostRequestFromQueue();
        }
    }
}
