/*
 * Serializes an AppInfo into a JSON request string: each getter fills one fixed key, "test" is
 * always false, and every extras entry is copied into a nested "args" object.
 */
package cn.ralvotor.adshelf.net;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvotor.adshelf.model.AppInfo;

public final class RequestJson
{

    public static String buildJson( AppInfo appInfo ) throws JSONException
    {
        JSONObject request = new JSONObject();
        
        // "uid" is left out when the title is null; for the other keys, org.json's put drops the
        // key when the value is null.
        if ( appInfo.getTitle() != null )        
            request.put( "uid", appInfo.getTitle() );
        request.put( "aid", appInfo.getIconUrl() );
        request.put( "ver", appInfo.getDownloadUrl() );
        request.put( "type", appInfo.getDescription() );
        request.put( "chal", appInfo.getUrl() );
        request.put( "test", false );
        
        JSONObject args = new JSONObject();
        
        for ( String key : appInfo.getExtras().keySet() )
        {
            args.put( key, appInfo.getExtras().get( key ) );
        }
        
        request.put( "args", args );
        
        return request.toString();
    }
}
