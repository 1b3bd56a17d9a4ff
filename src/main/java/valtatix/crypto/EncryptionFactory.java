package valtatix.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptionFactory {

	private static String suffix="x";
	
	public static String AES128 = "AES128";
	
	// Name of the environment variable that hands the key to openssl; a process's environment,
	// unlike its arguments, is readable by its own user only.
	private static final String KEY_VAR="ENCRYPTION_FACTORY_KEY";
	
	public static byte[] encrypt(String key,byte[] source){
		try{
			// Runs the openssl command-line tool, which must be on the PATH, with the key given as
			// a password through the environment (the same password -k takes), not the arguments.
			String[] cmd={"openssl","enc","-e","-AES128","-pass","env:"+KEY_VAR};
			ProcessBuilder pb=new ProcessBuilder(cmd);
			pb.environment().put(KEY_VAR,key);
			Process p=pb.start();
			OutputStream os=p.getOutputStream();
			// The input is written from its own thread while the output is read here, so neither
			// pipe can fill up and stall openssl. A failed write shows in openssl's exit status.
			new Thread(()->{try(os){os.write(source);}catch(IOException e){}}).start();
			
			InputStream is=p.getInputStream();
			byte[] b=is.readAllBytes();
			is.close();
			return p.waitFor()==0?b:null;
		}catch(IOException e){e.printStackTrace();}catch(InterruptedException e){e.printStackTrace();}
		// Returns null when the process cannot be started, openssl fails or the wait is interrupted.
		return null;
	}
	
	public static byte[] decrypt(String key,byte[] source){
		try{
			
			String[] cmd={"openssl","enc","-d","-AES128","-pass","env:"+KEY_VAR};
			ProcessBuilder pb=new ProcessBuilder(cmd);
			pb.environment().put(KEY_VAR,key);
			Process p=pb.start();
			OutputStream os=p.getOutputStream();
			new Thread(()->{try(os){os.write(source);}catch(IOException e){}}).start();
			
			InputStream is=p.getInputStream();
			byte[] b=is.readAllBytes();
			is.close();
			return p.waitFor()==0?b:null;
		}catch(IOException e){e.printStackTrace();}catch(InterruptedException e){e.printStackTrace();}
		return null;
	}
	
}
