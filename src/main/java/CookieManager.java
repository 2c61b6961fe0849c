/*
 * Keeps name/value pairs in a linked list and stores them as a single browser cookie, reaching
 * document.cookie through JSObject. The constructor loads at once: loadCookies finds this cookie's
 * name, decodes its value and, when found, replaces the list with the pairs it splits out.
 * setValue and getValue work on the list with case-insensitive names, and saveCookies joins,
 * encodes and writes it back with an expiry date.
 */
import java.applet.Applet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import netscape.javascript.JSObject;

public class CookieManager {
	public Applet applet=null;
	private KeyValueNode head=null;
	public String cookieName;

	public CookieManager(Applet a,String cookieName) {
		this.cookieName=cookieName;
		applet=a;
		loadCookies();
	}
	
	/**
	 * Letters and digits pass through; every other char becomes '%' plus its lowercase hex code,
	 * zero-padded below 16, so ';' becomes %3b and '=' becomes %3d.
	 */
	String encode(String s) {
		int i,len;
		char c;
		String o="";
		len=s.length();

		for(i=0;i<len;i++) {
			c=s.charAt(i);
			if((c>='a' && c<='z') || (c>='A' && c<='Z') || (c>='0' && c<='9')) {
				o=o+c;
			} else {
				o=o+"%";
				if(c<16) {
					o=o+"0";
				}
				o=o+Integer.toHexString(c);
			}
		}
		return o;
	}
	
	String decode(String s) {
		int i,len;
		char c,c1,c2;
		String r="";
		len=s.length();

		for(i=0;i<len;i++) {
			c=s.charAt(i);
			if(c=='%') {
				// A '%' with fewer than two characters after it ends decoding and drops the rest.
				if(i>=len-2) {
					return r;
				}
				// decode next two digits in hex...
				c1=s.charAt(i+1);
				// Hex digits are read as 0-9 or lowercase a-f, matching the output of encode.
				if(c1>='0' && c1<='9') {
					c1-='0';
				} else {
					c1=(char)(c1-'a'+10);
				}
				c2=s.charAt(i+2);
				if(c2>='0' && c2<='9') {
					c2-='0';
				} else {
					c2=(char)(c2-'a'+10);
				}
				i+=2;
				r=r+(char)((c1<<4)+c2);
			} else {
				r=r+c;
			}
		}
		return r;
	}

	public boolean loadCookies() { 
		int j,i,len;
		String a,b,d;
		char c;

		int s,e=0;
		String encodedCookies=null;
        
		try {
			JSObject window=JSObject.getWindow(applet);
			JSObject document=(JSObject)window.getMember("document");
			encodedCookies=document.getMember("cookie").toString();
			if(encodedCookies==null) {
				return false;
			} else if(encodedCookies.length()==0) {
				return true;
			}
			int length=encodedCookies.length();
			String cookieID=cookieName+"=";
			int cookieIDLen=cookieID.length();

			if(length-cookieIDLen<0) {
				return false;
			} else {
				for(i=0;i<length-cookieIDLen;i++) {
					String test=encodedCookies.substring(i,i+cookieIDLen);
					// The name must start the string or follow a "; ", not end another cookie's name.
					if(test.equalsIgnoreCase(cookieID) && (i==0 || encodedCookies.charAt(i-1)==' ' || encodedCookies.charAt(i-1)==';')) {
						break;
					}
				}
				// Reaching the loop bound means no match, so the current list is kept.
				if(i==length-cookieIDLen) {
					return false;
				}
  
				s=i+cookieIDLen;
				length=encodedCookies.length() ;
				// The value runs to the next ';' or to the end of the cookie string.
				for(i=s;i<length;i++) {
					if(encodedCookies.charAt(i)==';') {
						e=i;
						break;
					}
				}
				if(i==length) {
					e=i;
				}

				d=decode(encodedCookies.substring(s,e));
			}
		} catch (Exception e1) {
			return false;
		}
		head=null;		
		if(d==null) {
			return true;
		}
	    // j is 1 while reading a name and 0 while reading a value; a pair is stored only at ';',
	    // so "a=1;b=2" stores a=1 only.
	    j=1;
	    a="";
	    b="";

	    len=d.length();
		for(i=0;i<len;i++) {
		   	c=d.charAt(i);
			if(c=='='){					
				if(j==0) {
                	return false;
				} else {
					j=0;
				}
        	} else if(c==';'){
              	j=1;
				setValue(a,b);
                a="";
                b="";
            } else {
                if(j!=0) {
                	a=a+c;
                } else {
                	b=b+c;
				}
            }
        }
		return true; 
	}

	 public boolean saveCookies() { 
	       JSObject win;
	       String a;
	        
       		try {
                win=JSObject.getWindow(applet);							
            	JSObject document=(JSObject)win.getMember("document");   
				a="";
				KeyValueNode n=head;
				while(n!=null) {
					a=a+n.name+"="+n.value+";";
					n=n.next;
            	}           		    
	          	// Encoding hides the inner '=' and ';', so the list travels as one cookie value;
	          	// pairs are written newest first.
	          	a=encode(a);
				Date d=new Date();
				DateFormat df1=new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z",Locale.US);
				df1.setTimeZone(new SimpleTimeZone(0,"London"));
	        	// 31536000000 ms is 365 days from now.
	        	d.setTime(System.currentTimeMillis()+31536000000L);
	        	String dateStr=df1.format(d);
				document.setMember("cookie",cookieName+"="+a+"; expires="+dateStr+";");
        	} catch (Exception e1) {
        		return false;
			} 
			return true;
    } 
	
	public void setValue(String name,String value) {
		if(name=="") return;
		KeyValueNode n=findEntry(name);

		if(n==null) {
			// create a new entry at the head of the list...
			n=new KeyValueNode();
			n.name=name;
			n.next=head;
			head=n;
        }
        // An existing name, matched ignoring case, keeps its spelling and only gets the new value.
        n.value=value;
    }
	
	public void clear() {
		head=null;
	}

	public String getValue(String name) {
		KeyValueNode n=findEntry(name);
		if(n!=null) { 
			return n.value;
		} else {
			return null;
		}
	}

	private KeyValueNode findEntry(String name) {
		KeyValueNode n=head;
		while(n!=null) {
			if(name.equalsIgnoreCase(n.name)) {
				return(n);
			}
			n=n.next;
		}  
		return null;
	}
    
}
