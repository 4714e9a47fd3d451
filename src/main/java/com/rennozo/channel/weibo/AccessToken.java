/*
 * Wraps an OAuth token parsed from a response body or raw token string and adds the screen name
 * and numeric user id read from its parameters. An error_code parameter in a response is turned
 * into a WeiboException.
 */
package com.rennozo.channel.weibo;

public class AccessToken extends OAuthToken {
	
	private static final long serialVersionUID = -8344528374458826291L;
	private String screenName;
    private long userId;
    
    AccessToken(Response res) throws WeiboException {
        this(res.asString());
        // The string constructor has already parsed the body. This means an error response is
        // checked only after parsing, and a non-numeric error_code makes parseInt throw
        // NumberFormatException.
        final String error_code = getParameter("error_code");
        final String error = getParameter("error");
        if (error_code != null){
        	throw new WeiboException(error, Integer.parseInt(error_code));
        }
        
    }
    
    AccessToken(String token) {
        super(token);
        screenName = getParameter("screen_name");
        String userIdString = getParameter("user_id");
        // userId stays 0 when no user_id parameter is present.
        if (userIdString != null){
        	userId = Long.parseLong(userIdString);
        }
    }
    
    public AccessToken(String token, String tokenSecret) {
    	super(token, tokenSecret);
    }

    public String getScreenName() {
        return screenName;
    }

    public long getUserId() {
        return userId;
    }
}
