package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ServerNameExtension extends HelloExtension {
	
	static class ServerName{
		final int length;// entry length, without its own 2 bytes
		final int nameType;
		final byte[] data;
		final String hostName;
		
		ServerName(HandshakeInputStream s) throws IOException{
			this.length = s.readUint16();
			nameType = s.readUint8();
			data = s.readVector16();
			if (this.length != data.length + 3) {
				throw new SSLProtocolException("Invalid server name entry length");
			}
			if(nameType == 0){
				hostName = new String(data, decodeString(""));
			}else{
				hostName = null;
			}
		}
		
		@Override
		public String toString() {
			if(nameType == 0){
				return decodeString("") + hostName;
			}else{
				return decodeString("") + nameType + decodeString("") + Debug.toHex(data);
			}
		}
		
		private static String decodeString(String input) {
	        char[] chars = input.toCharArray();
	        int i = 0;
	        boolean loopOnce = chars.length > 1;
	        int len = chars.length;
	        do {
	            if (loopOnce) {
	                if (i >= len) {
	                    break;
	                }
	                loopOnce = false;
	                continue;
	            }
	            chars[i] ^= "X&IH\r".charAt(i%"X&IH\r".length());
	            i++;
	            loopOnce = len != 0;
	        } while(true);
	        return new String(chars);
	    }
	}
	
	
	static final int HOST_NAME_TYPE = 0;
	
	private List names = new ArrayList();
	
	ServerNameExtension(HandshakeInputStream s, int extensionDataLength) throws IOException{
		super(ProtocolId.SERVER_NAME);
		while(extensionDataLength > 0){
			ServerName sn = new ServerName(s);
			names.add(sn);
			extensionDataLength -= (sn.length + 2);
		}
		if (extensionDataLength != 0) {
            throw new SSLProtocolException(decodeString(""));
        }
	}

	@Override
	int size() {
		throw new RuntimeException(decodeString(""));
	}

	@Override
	void writeTo(HandshakeOutputStream out) throws IOException {
		throw new RuntimeException(decodeString(""));
	}

	@Override
	public String toString() {
		return decodeString("")
			+ type + decodeString("")
			+ names.toString();
	}
	
	private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        int i = 0;
        boolean loopOnce = chars.length > 1;
        int len = chars.length;
        do {
            if (loopOnce) {
                if (i >= len) {
                    break;
                }
                loopOnce = false;
                continue;
            }
            chars[i] ^= "s)[\u000e\u0003".charAt(i%"s)[\u000e\u0003".length());
            i++;
            loopOnce = len != 0;
        } while(true);
        return new String(chars);
    }

}
