package valtatix.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptionFactory {

	private static String suffix="x";
	
	public static String AES128 = "AES128";
	
	public static byte[] encrypt(String key,byte[] source){
		try{
			// Runs the openssl command-line tool, which must be on the PATH, with the key given as
			// a password through -k.
			String[] cmd={"openssl","enc","-e","-AES128","-k",key};
			Process p=Runtime.getRuntime().exec(cmd);
			OutputStream os=p.getOutputStream();
			os.write(source);
			os.close();
			p.waitFor();
			
			InputStream is=p.getInputStream();
			byte[] b=new byte[is.available()];
			is.read(b);
			is.close();
			return b;
		}catch(IOException e){e.printStackTrace();}catch(InterruptedException e){e.printStackTrace();}
		// Returns null when the process cannot be started or the wait is interrupted.
		return null;
	}
	
	public static byte[] decrypt(String key,byte[] source){
		try{
			
			String[] cmd={"openssl","enc","-d","-AES128","-k",key};
			Process p=Runtime.getRuntime().exec(cmd);
			OutputStream os=p.getOutputStream();
			os.write(source);
			os.close();
			p.waitFor();
			
			InputStream is=p.getInputStream();
			byte[] b=new byte[is.available()];
			is.read(b);
			is.close();
			return b;
		}catch(IOException e){e.printStackTrace();}catch(InterruptedException e){e.printStackTrace();}
		return null;
	}
	
}
