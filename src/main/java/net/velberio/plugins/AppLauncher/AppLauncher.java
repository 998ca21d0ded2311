/*
 * Bridges JavaScript calls to Android launching and image work. The execute method dispatches on
 * the action name. "launchApp" either starts an installed package, opens its store page or views a
 * URI. When the URI carries the 11-character custom scheme prefix, it is instead parsed into a
 * method name plus query parameters and routed to one of five helpers: photo saving, base64
 * encoding of a local or remote picture, SMS composing or QR generation. Each helper returns a
 * PluginResult that execute forwards to the callback context. All of them share the application
 * context captured in initialize.
 */
package net.velberio.plugins.AppLauncher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

import net.iharder.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova plugin whose ctx field is set once in initialize and then used for starting activities,
 * reading preferences and resolving media paths, so execute must not run before initialize.
 */
public class AppLauncher extends CordovaPlugin
{
	//proprietà
	Context ctx;
	/**
	 * Key read from the default shared preferences by getQueryStringLaunchingParamsFromUrlSchema
	 * and handed back to JavaScript unchanged.
	 */
	public static final String SP_QUERY_STRING_APP_SCHEMA = "queryStringAppSchema";
	
    /**
     * Initializes the plugin.
     */
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        // The application context is not an Activity, which is why every startActivity call below
        // adds FLAG_ACTIVITY_NEW_TASK; Android refuses to start an activity from a non-Activity
        // context without it.
        ctx = cordova.getActivity().getApplicationContext();
    }
    
    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args            JSONArry of arguments for the plugin.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return                False if a required argument is missing or an error occurs, true otherwise.
     */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    {   	
    	// Any exception not caught by an inner block lands in the outer catch, which sends
    	// NO_RESULT and returns false. This includes a failing URLDecoder.decode or startActivity
    	// finding no handler.
    	try
    	{
	    	if (action.contentEquals("getQueryStringLaunchingParamsFromUrlSchema"))
	    	{
	    		// Takes no arguments; any args passed with this action are ignored.
	    		callbackContext.sendPluginResult(getQueryStringLaunchingParamsFromUrlSchema());
	    		return true;
	    	}
	    	
	    	//Se l'action è launchApp
	    	if (action.equals("launchApp") == true)
	    	{
	    		//Leggo gli argomenti contenuti nella richiesta
                String appNamespace = null;
				String appSchema = null;
				// Both indexes are read before any branching, so args.getString throws here
				// whenever fewer than two arguments are supplied, even for scheme calls that never
				// use the namespace.
				try
				{
					appNamespace = args.getString(0);
					appSchema = args.getString(1);
				}
				catch (Exception ex)
				{
					//App namespace or AppSchema are missing
					Log.d("AppLauncher", "Chiamata a launchApp: AppNamespace o AppSchema mancanti nell'elenco degli argomenti");
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing argument exception NAMESPACE/APPSCHEMA"));	    	
					return false;
				}
	
				//se la chiamata proviene da mycicero....
				if (appSchema.startsWith("mycicero://"))
				{
					//prendo l'indice in cui c'è il carattere '?'
					int indx = appSchema.indexOf("?");
					
					//se non l'ho trovato non ci sono parametri
					if (indx == -1)
					{
						// 11 is the length of the scheme prefix, so this keeps only the method
						// name. A URI without '?' is rejected with INVALID_ACTION, but execute
						// still returns true.
						String method = appSchema.substring(11);
						//mycicero://methodName
						Log.d("mycicero://", "Parametri assenti nell'elenco degli argomenti");
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "No parameters found in mycicero://"+ method +" uri scheme and no methods currently accepts 0 parameters"));
						return true;
					}
					
					//dalla posizione dopo il ? in poi prendo i parametri con i rispettivi valori
					String[] params = appSchema.substring(indx+1).split("\\&");
					
					//prendo la dimensione dell'array dei parametri
					int paramsSize = params.length;
					
					//creo l'array di stringhe per mettere il nome del parametro
					String[] paramNames = new String[paramsSize];
					
					//e quello per i valori
					String[] paramValues = new String[params.length];
					
					// Splits each pair on the first '=' only, so values may contain '='. For a
					// query "base64=ab=&Flag" the names become "base64" and "flag" and the values
					// "ab=" and "" (a bare name gets an empty value).
					for (int i=0; i<params.length; i++)
					{
						//divido nome e valore del parametro
						String[] param = params[i].split("\\=", 2);
						
						//inserisco in una parte il nome
						paramNames[i] = param[0].toLowerCase();
						
						//e il valore nell'altra
						paramValues[i] = param.length > 1 ? param[1] : "";
					}
					
					//prendo il metodo richiesto, tra "mycicero://" e '?'
					String method = appSchema.substring(11, indx).toLowerCase();
					
					// Both the method and parameter names were lowercased, so matching here is
					// case-insensitive; parameter values keep their case until URL-decoded.
					if (method.equals("savephoto"))
					{						
						int cnt = paramsSize;
						
						//cerco il parametro nella lista
						int j = 0;
				        // Linear search that stops at the first match, so with duplicate names the
				        // earliest one wins; j equal to cnt afterwards means the name was not
				        // found.
				        for( ; j < cnt ; j++) {
				            if(paramNames[j].equals("base64")) break;
				        }
				        
				        //parametro assente
				        if(j == cnt) {
				            Log.d("mycicero://", "savephoto: parametro 'base64' assente");
				            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'base64' parameter in mycicero://savephoto. Expected format: mycicero://savephoto?base64=xxxxx"));
							return false;
				        }
				        
				        // The value is URL-decoded before base64 decoding, so a '+' in the base64
				        // text must arrive percent-encoded as %2B or it turns into a space.
				        callbackContext.sendPluginResult(savePhoto(URLDecoder.decode(paramValues[j], "UTF-8")));
				        return true;
					}
						
					if (method.equals("picturetobase64"))
					{
						int cnt = paramsSize;
						
						//cerco il parametro nella lista
						int j = 0;
				        for( ; j < cnt ; j++) {
				            if(paramNames[j].equals("imagepath")) break;
				        }
				        
				        //parametro assente
				        if(j == cnt) {
				            Log.d("mycicero://", "picturetobase64: parametro 'imagepath' assente");
				            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'imagepath' parameter in mycicero://picturetobase64. Expected format: mycicero://picturetobase64?imagepath=xxxxx (es. /mnt/sdcard/download/..."));
				            return false;
				        }
				        
				        //ora mi occupo anche del parametro targetsize
				        float targetSize = 0;
				        // Optional targetsize parameter: parsed as an integer, with any parse
				        // failure treated as 0.
				        int z = 0;
				        for( ; z < cnt ; z++) {
				            if(paramNames[z].equals("targetsize")) break;
				        }
				        
				        if (z < cnt)
				        {
				        	try
				        	{
				        		targetSize = Integer.parseInt(paramValues[z]);
				        	}
				        	catch (Exception ex)
				        	{
				        		targetSize = 0;
				        	}
				        }
				        
				        // Bounds the longest side to the range 1 to 1280: "640" stays 640, while
				        // "abc", "0", "2000" or a missing parameter all become 1280.
				        if (!(targetSize > 0 && targetSize <= 1280)) targetSize = 1280;
				        
				        try
				        {
				        	// The image path is decoded, parsed as a Uri and resolved through
				        	// KitkatMediaManager.getPath. BitmapFactory.decodeFile returns null
				        	// for an unreadable file, and the following getWidth then throws into
				        	// the catch below.
				        	Uri selectedImage = Uri.parse(URLDecoder.decode(paramValues[j], "UTF-8"));
				        	String imagePath = KitkatMediaManager.getPath(cordova.getActivity().getApplicationContext(), selectedImage);
				        	Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				        	float width = bitmap.getWidth();
				        	float height = bitmap.getHeight();
				        	
				        	String encodedImage = "";
				        	// Scales the longer side to targetSize and keeps the aspect ratio. A
				        	// 2560x1600 picture with target 1280 becomes 1280x800. A 1000x3000 one
				        	// becomes 427x1280, since (1280/3000)*1000 = 426.67 is rounded.
				        	if (width > targetSize || height > targetSize)
				        	{
				        		//l'immagine va ridimensionata						        				        		
				        		if (width >= height)
				        		{
				        			height = (targetSize / width) * height;
				        			width = targetSize;
				        		}
				        		else
				        		{
				        			width = (targetSize / height) * width;
				        			height = targetSize;
				        		}
				        		
				        		//ora ho le nuove diemensioni
				        		bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
				        		ByteArrayOutputStream b = new ByteArrayOutputStream();
				        		// The resized bitmap is re-encoded as JPEG at quality 100 before
				        		// base64 encoding.
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				        		encodedImage = Base64.encodeBytes(b.toByteArray());
				        	}
				        	else
				        	{
				        		//non occorre ridimensionare l'immagine
				        		encodedImage = Base64.encodeFromFile(imagePath);
				        	}
				        	
				        	Log.d("AppLauncher", "picturetobase64 OK");
					        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, encodedImage));
				        }
				        catch (Exception ex)
				        {
				        	Log.d("AppLauncher", "Errore in picturetobase64: " + ex.getMessage());
					        // Failures are reported as NO_RESULT with the exception message, and
					        // the branch returns true in both the success and the failure case.
					        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT, "picturetobase64 error: " + ex.getMessage()));
				        }
				        return true;
					}
					
					if (method.equals("urltobase64"))
					{
						int cnt = paramsSize;
						
						//cerco il parametro nella lista
						int j = 0;
				        for( ; j < cnt ; j++) {
				            if(paramNames[j].equals("url")) break;
				        }
				        
				        //parametro assente
				        if(j == cnt) {
				            Log.d("mycicero://", "urltobase64: parametro url");
				            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'url' parameter in mycicero://picturetobase64. Expected format: 'mycicero://urltobase64?url=xxxxx'"));
				            return false;
				        }
				        
				        //ora mi occupo anche del parametro targetsize
				        float targetSize = 0;
				        int z = 0;
				        for( ; z < cnt ; z++) {
				            if(paramNames[z].equalsIgnoreCase("targetsize")) break;
				        }
				        
				        if (z < cnt)
				        {
				        	try
				        	{
				        		targetSize = Integer.parseInt(paramValues[z]);
				        	}
				        	catch (Exception ex)
				        	{
				        		targetSize = 0;
				        	}
				        }
				        
				        if (!(targetSize > 0 && targetSize <= 1280)) targetSize = 1280;
				        
				        try
				        {
				        	String url = URLDecoder.decode(paramValues[j], "UTF-8");
				        	Bitmap bitmap;
				        	// The whole response body is decoded while the stream is open, and
				        	// try-with-resources closes it even if decoding throws. decodeStream
				        	// returns null for non-image data, which makes getWidth throw into the
				        	// catch.
				        	try (InputStream in = new URL(url).openConnection().getInputStream()) {
				        		bitmap = BitmapFactory.decodeStream(in);
				        	}
				        	float width = bitmap.getWidth();
				        	float height = bitmap.getHeight();
				        	
				        	if (width > targetSize || height > targetSize)
				        	{
				        		//l'immagine va ridimensionata						        				        		
				        		if (width >= height)
				        		{
				        			height = (targetSize / width) * height;
				        			width = targetSize;
				        		}
				        		else
				        		{
				        			width = (targetSize / height) * width;
				        			height = targetSize;
				        		}
				        		
				        		bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(height), true);
				        	}
				        	
				        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
				        	// Unlike picturetobase64, the result here is always PNG, whether or
				        	// not the bitmap was scaled.
				        	bitmap.compress( Bitmap.CompressFormat.PNG, 100, baos ); 
				        	
				        	String encodedImage = Base64.encodeBytes(baos.toByteArray());
				        	Log.d("AppLauncher", "urltobase64 OK");
					        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, encodedImage));
				        }
				        catch (Exception ex)
				        {
				        	Log.d("AppLauncher", "Errore in urltobase64: " + ex.getMessage());
					        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT, "picturetobase64 error: " + ex.getMessage()));
				        }
				        return true;
					}
					
					if (method.equals("sendsms"))
					{
						int cnt = paramsSize;
						
						//cerco il parametro nella lista
						int j = 0;
				        // Both phonenumber and text are required and checked in that order, so a
				        // call missing both reports only the phone number.
				        for( ; j < cnt ; j++)
				            if(paramNames[j].equals("phonenumber")) break;
				            
				        //parametro assente
				        if(j == cnt) {
				            Log.d("mycicero://", "sendsms: parametro 'phonenumber' assente");
				            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'phonenumber' parameter in mycicero://sendsms. Expected format: mycicero://sendsms?phonenumber=xxxxx&text=yyyyy"));
				            return false;
				        }
	
						//cerco il parametro nella lista
						int k = 0;
				        for( ; k < cnt ; k++)
				            if(paramNames[k].equals("text")) break;
				            
				            //parametro assente
				            if(k == cnt) {
				                Log.d("mycicero://", "sendsms: parametro 'text' assente");
				                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'text' parameter in mycicero://sendsms. Expected format: mycicero://sendsms?phonenumber=xxxxx&text=yyyyy"));
				                return false;
				            }
	
				        // sendSms only opens a composer, so an OK result means the messaging
				        // activity was started, not that a message left the device.
				        callbackContext.sendPluginResult(sendSms(URLDecoder.decode(paramValues[j], "UTF-8"), URLDecoder.decode(paramValues[k], "UTF-8")));
				        return true;
					}
					
					if (method.equals("generateqr"))
		    		{
		    			//cerco il parametro nella lista
		    			int j = 0;
		    			for( ; j < paramsSize ; j++)
		    				if(paramNames[j].equals("code")) break;

		    			//parametro assente
		    			if(j == paramsSize) {
		    				Log.d("mycicero://", "generateqr: parametro 'code' assente");
		    					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Missing 'code' parameter in mycicero://generateqr. Expected format: mycicero://generateqr?code=xxxxx"));
		    					return false;
		    				}

		    				// GenerateQrCode signals failure with an empty string, which is mapped
		    				// to an ERROR result here.
		    				String imageString = GenerateQrCode(URLDecoder.decode(paramValues[j], "UTF-8"));
		    				callbackContext.sendPluginResult(imageString.isEmpty() ? new PluginResult(PluginResult.Status.ERROR, "generateqr error") : new PluginResult(PluginResult.Status.OK, imageString));
		    				return true;
		    		}
		    		
		    		// An unrecognised method under the scheme prefix is answered with
		    		// INVALID_ACTION, while execute still returns true.
		    		Log.d("mycicero://", "Metodo " + method + " non supportato");
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Method "+ method +" not supported"));
					return true;
				}
				
	    		Intent intent = null;

	    		//Provo a costruire l'intent con il nome del package
	    		if (appNamespace.equals("null") == false && appNamespace.equals("") == false) intent = ctx.getPackageManager().getLaunchIntentForPackage(appNamespace);

	    		if (intent != null)
	    		{
	    			//ho l'intent e quindi l'app è installata
	    			//controllo se ho il nome dell'App schema da aprire
	    			if (appSchema.equals("null") == false && appSchema.equals("") == false)
	    			{
	    				// The schema becomes the launch intent's data, so the installed app
	    				// receives it at startup.
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				intent.setData(Uri.parse(appSchema));
	    				ctx.startActivity(intent);
	    			}
	    			else
	    			{
	    				//non ho l'appSchema
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				ctx.startActivity(intent);
	    			}
	    		}
	    		else
	    		{
	    			//l'intent è nullo e quindi l'app non è stata trovata
	    			//se ho l'appNamespace
	    			if (appNamespace.equals("null") == false && appNamespace.equals("") == false)
	    			{
	    				//costruisco l'uri per lo store
	    				intent = new Intent(Intent.ACTION_VIEW);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				// The package is not installed, so the device is sent to its store details
	    				// page instead; the schema is ignored in this case.
	    				intent.setData(Uri.parse("market://details?id=" + appNamespace));
	    				ctx.startActivity(intent);
	    			}
	    			else
	    			{
	    				//non ho l'appNamespace
	    				//controllo se ho il nome dell'App schema da aprire
	    				if (appSchema.equals("null") || appSchema.equals(""))
	    				{
	    					//sono entrambi nulli o vuoti
	    					Log.d("AppLauncher", "Chiamata a launchApp: AppNamespace e AppSchema non possono essere contemporaneamente nulli o vuoti");
	    					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Null argument exception NAMESPACE and APPSCHEMA"));
	    					return false;
	    				}
	    				
	    				//apro direttamente l'App schema
	    				intent = new Intent(Intent.ACTION_VIEW);
	    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    				// Without a namespace the schema is viewed directly and Android picks
	    				// whichever app handles it; if none does, startActivity throws into the
	    				// outer catch.
	    				intent.setData(Uri.parse(appSchema));
	    				ctx.startActivity(intent);
	    			}
	    		}
	    		
	    		Log.d("AppLauncher", "AppLauncher OK");
	    		// OK is sent as soon as startActivity returns, without waiting for the target app.
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, ""));
	    		return true;
	    	}
	    	
	    	//l'azione non riguarda quella attesa
	    	Log.d("AppLauncher", "Action " + action + " non supportata!");
			// Any action other than the two handled above is rejected, and execute still returns
			// true.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION, "Action " + action + " not supported"));
	    	return true;
    	}
    	catch (Exception ex)
    	{
    		Log.e("AppLauncher", ex.getMessage());
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT, "AppLauncher error!"));
            return false;
    	}
    }
	
	/**
	 * Opens the system SMS composer with the number and body filled in through the "address" and
	 * "sms_body" extras, and leaves the actual sending to the user. Any failure to start the
	 * activity becomes NO_RESULT.
	 */
	private PluginResult sendSms(String phoneNumber, String smsText)
	{
		try
		{

			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra("address", phoneNumber);
			sendIntent.putExtra("sms_body", smsText);
			ctx.startActivity(sendIntent);

			Log.d("sendSms", "sendSms OK");
			return new PluginResult(PluginResult.Status.OK, "Sms sent");
		} 
		catch(Exception ex)
		{
			Log.d("SendSms", ex.getMessage());
            return new PluginResult(PluginResult.Status.NO_RESULT, "SendSms error!");
		}
	}
	
	private PluginResult getQueryStringLaunchingParamsFromUrlSchema()
	{
		try
		{
			SharedPreferences appSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
	    	Log.d("getQueryStringLaunchingParamsFromUrlSchema", "getQueryStringLaunchingParamsFromUrlSchema OK");
			// getString's null default means the result carries null when the key has never been
			// stored.
			return new PluginResult(PluginResult.Status.OK, appSettings.getString(SP_QUERY_STRING_APP_SCHEMA, null));
		}
		catch (Exception ex)
		{
			Log.d("getQueryStringLaunchingParamsFromUrlSchema", ex.getMessage());
	        return new PluginResult(PluginResult.Status.ERROR, "getQueryStringLaunchingParamsFromUrlSchema error!");
		}
	}
	
	/**
	 * Turns base64 text into a saved picture. It rejects empty input, decodes the bytes into a
	 * bitmap, writes it with the File-returning overload and asks the media scanner to index it.
	 * On success it returns OK with the saved file's path.
	 */
	private PluginResult savePhoto(String base64)
	{
		try
	    {
	    	//Se non ho l'immagine in formato base64 allora non posso proseguire
	    	if (base64.equals(""))
			{
				return new PluginResult(PluginResult.Status.NO_RESULT, "Missing base64 string");
			}

			Log.d("Canvas2ImagePlugin", base64);
			byte[] decodedString = Base64.decode(base64);

			if (decodedString == null)
			{
				Log.d("Canvas2ImagePlugin", "decodedString == null");
			}
	    	
	    	// decodeByteArray returns null when the bytes are not a recognised image format, which
	    	// the following check turns into NO_RESULT.
	    	Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

			if (bitmap == null)
			{
				Log.d("Canvas2ImagePlugin", "bitmap == null");
				return new PluginResult(PluginResult.Status.NO_RESULT, "The image could not be decoded");
			}
	
			// A null File means the writer below caught an exception, which it has already logged.
			File photo = savePhoto(bitmap);	    
			if (photo == null)
			{
				return new PluginResult(PluginResult.Status.NO_RESULT, "Error while saving image");
			}
	
			// The media scan runs only after the file has been fully written and closed.
			scanPhoto(photo);
	
	    	Log.d("AppLauncher", "AppLauncher OK");
	    	return new PluginResult(PluginResult.Status.OK, photo.toString());
		}
		catch (Exception ex)
		{
			Log.d("savePhoto", ex.getMessage());
	        return new PluginResult(PluginResult.Status.NO_RESULT, "savePhoto error!");
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, named with a ddMMyyyyHHmmss timestamp, and
	 * returns the File or null on any exception. The finally block closes the stream again when an
	 * exception interrupted the write; a second close after success has no further effect.
	 */
	private File savePhoto(Bitmap bmp) {

	    Bitmap bitmap = bmp;
	    FileOutputStream outStream = null;
	    File file = null;
	    try {

	        Calendar c = Calendar.getInstance();
	        String date = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(c.getTime());
	        String version = Build.VERSION.RELEASE;
	        Log.i("Canvas2ImagePlugin", "Android version " + version);
	        File dir;
	        // From API level 11 onward the shared public Pictures directory is used; earlier
	        // releases fall back to the root of external storage.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        } else {
	            dir = Environment.getExternalStorageDirectory();
	        }
	        String fileName = "Amfi_" + date.toString() + ".jpg";
	        file = new File(dir, fileName);
	        outStream = new FileOutputStream(file);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	        outStream.flush();
	        outStream.close();
	    } catch (Exception e) {
	    	Log.e("Canvas2ImagePlugin", "An exception occured while saving image: " + e.toString());
	        file = null;
	    } finally {
	        try {
	            if (outStream != null) outStream.close();
	        } catch (Exception e) { }
	    }

	    return file;
	}

	@Deprecated
	private String GenerateQrCode(String stringcode)
	{
		Log.d("AppLauncher", "Generating QRCODE");
		com.google.zxing.Writer writer = new MultiFormatWriter();
		Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

		BitMatrix matrixODencode;
		try {
			matrixODencode = writer.encode(stringcode,BarcodeFormat.QR_CODE, 240, 240, hintMap);

			// the matrix is drawn into a bitmap and encoded as a base64 PNG
			int width = 240;
			int height = 240;
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			int[] pixels = new int[width * height];
		    // The pixel array is row-major, so entry y*width + x holds pixel (x, y). Set modules
		    // become black and all others white.
		    for (int y = 0; y < height; y++) {
		        int offset = y * width;
		        for (int x = 0; x < width; x++) {
		        	if(matrixODencode.get(x,y)){
		        		pixels[offset + x] = Color.BLACK;
		        	}
		        	else
		        	{
		        		pixels[offset + x] = Color.WHITE;
		        	}
		        }
		    }
		    
		    // Copies the whole array into the bitmap in one call, with a stride equal to the
		    // width.
		    bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		    
	        ByteArrayOutputStream bs = new ByteArrayOutputStream();
	        bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
		
	        String imageString = Base64.encodeBytes(bs.toByteArray());
	        
			return imageString;
		} catch (Exception e) {
			Log.e("AppLauncher", "ERROR Generating QRCODE");
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Broadcasts a media-scanner request for the file's URI so that gallery apps index the new
	 * picture.
	 */
	private void scanPhoto(File imageFile) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(imageFile);
	    mediaScanIntent.setData(contentUri);
	    cordova.getActivity().sendBroadcast(mediaScanIntent);
	 }
}
