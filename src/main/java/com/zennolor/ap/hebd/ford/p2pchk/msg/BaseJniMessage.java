/*
 * Decodes fixed-layout binary records from the native check into Java objects by reflection.
 * Subclasses annotate their fields with FieldType and, for arrays, ArrayType. getFields puts those
 * fields in sortOrder, getSize gives each field's width in bytes, and getValue decodes one value
 * at an offset. parse walks the fields in that order, moving the offset forward by each width, and
 * reaches nested records through the same path.
 */
package com.zennolor.ap.hebd.ford.p2pchk.msg;

import com.zennolor.ap.hebd.ford.p2pchk.msg.FieldType.Type;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseJniMessage {

  public static final int SAMPLE_COUNT = 3;
  public static final int RECV_PORT_FILTER_COUNT = 3;
  public static final int PORT_REUSE_DELTA_COUNT = 10;
  public static final int SEND_NAT_RULE_COUNT = 3;
  public static final int RETRY_COUNT = 3;
  
  public static final int ADDR_LENGTH = 16;
  public static final int PORT_LENGTH = 2;
  
  public static final int FQDN_LENGTH = 256;
  public static final int COUNTRY_LENGTH = 2;
  public static final int MSEC_LENGTH = 4;
  public static final int FLAG_LENGTH = 1;
  
  public static final int ERROR_ANT_UNKNOWN = -1;
  public static final int ERROR_ANT_DIFFERENT = -2;
  public static final int ERROR_ANT_WELL_KNOWN = -3;
  public static final int ERROR_ANT_OPEN_SOCKET =  -10;
  public static final int ERROR_ANT_SEND =  -11;
  public static final int ERROR_ANT_RECV =  -12;
  public static final int ERROR_ANT_TIMEOUT =  -13;
  public static final int ERROR_ANT_READ = -14;
  
  public static final int NAT_TYPE_CONE = 1;
  public static final int NAT_TYPE_AS = 2;
  public static final int NAT_TYPE_PS = 3;

	public BaseJniMessage() {
		super();
	}

	/**
	 * Collects the annotated instance fields of the class and its superclasses up to Object, then
	 * orders them by sortOrder. That ordering, not declaration order, fixes each field's position
	 * in the byte layout, because getDeclaredFields guarantees no order. Static or unannotated
	 * fields are skipped, so BaseJniMessage itself contributes none.
	 */
	public static List<Field> getFields(Class<?> cls) {
	    List<Field> fields = new ArrayList<Field>();
	    
	    if( cls.getSuperclass() != Object.class ) {
	      fields.addAll(getFields(cls.getSuperclass()));
	    }
	    
	    for( Field f :  cls.getDeclaredFields() ) {
	      if(Modifier.isStatic( f.getModifiers() )){
	        continue;
	      }
	      if(f.getAnnotation(FieldType.class)==null){
	        continue;
	      }
	      fields.add(f);
	    }
	    
	    // Exchange sort: after pass i the smallest remaining sortOrder is at position i.
	    for( int i = 0;i < fields.size();i++ ) {
		    for( int j = i+1;j < fields.size();j++)  {
		    	FieldType fi = fields.get(i).getAnnotation(FieldType.class);
		    	FieldType fj = fields.get(j).getAnnotation(FieldType.class);
		    	
		    	if( fi.sortOrder() > fj.sortOrder() ){
		    		Field tmp = fields.get(i);
		    		fields.set(i,fields.get(j));
		    		fields.set(j,tmp);
		    	}
		    }
	    }
	    return fields;
	}
	
	/**
	 * Returns the width in bytes of one value: size for scalar fields, and for Object the sum over
	 * the nested class's fields, each multiplied by its ArrayType length. For example, the fields
	 * of DeviceInfo add up to 706 bytes.
	 */
	private static int getSize(FieldType annotation) {
		int total = 0;
		if( annotation.type() == Type.Object ) {
	    	for( Field f : getFields(annotation.clazz()) ) {
				FieldType fannotation = f.getAnnotation(FieldType.class);
				ArrayType aannotation = f.getAnnotation(ArrayType.class);
				
				int size;
				if( fannotation.type() == Type.Object ) {
					size = getSize(fannotation);
				} else {
					size = fannotation.size();
				}
				if( aannotation != null ) {
					total += size*aannotation.length();
				} else { 
					total += size;
				}
	    	}
		} else {
			total = annotation.size();
		}
		return total;
	}
	
	/**
	 * Reads one value at start but does not report how far it moved; parse advances the offset
	 * with getSize instead.
	 */
	private static Object getValue(Class<? extends BaseJniMessage> cls, final Field f, byte[] binary, int start){
		
		Object ret;
		FieldType annotation = f.getAnnotation(FieldType.class);
		switch( annotation.type() ) {
		case Number:
	        long n = 0;
	        String hex = "";
	        boolean negative = false;
	        // The bytes are big-endian, so the first byte read is the most significant.
	        for(int j=0;j<annotation.size();j++) {
	          hex += String.format("%02x", binary[start] & 0xff);
	          n += ((binary[start] & 0xff) << (((annotation.size()-1)-j)*8));
	          // With canNegative set, the top bit of the first byte marks a negative value.
	          if( j==0 && annotation.canNegative() && (binary[start]&0x80) > 0 ){
	              negative = true;
	          }
	          start++;
	        }
	        // Sign extension for 1- and 2-byte values. In a signed 2-byte field, bytes FF FE give
	        // n = 0xFFFE, and the OR with the sign-extended mask makes it -2. An unsigned field
	        // keeps 65534.
	        if( annotation.size() == 1 ){
	          n = 0xFF&n | ( negative ? 0xFFFFFF00 : 0x00000000 );
	        } else if( annotation.size() == 2 ){
	          n = 0xFFFF&n | ( negative ? 0xFFFF0000 : 0x00000000 );
	        } else if( annotation.size() == 4 ){
	          n = 0xFFFFFFFF&n;
	        }

	          // int and Integer fields, scalar or array, receive an Integer; every other field
	          // type receives a Long.
	          if ( f.getType() == Integer.class || f.getType() == Integer[].class || f.getType() == int.class || f.getType() == int[].class){
	          ret = Integer.valueOf(n + "");
	          Logger.log(cls.getSimpleName(), ret + "(offset=" + ( start-annotation.size() ) + ", size=" +annotation.size() ); 
	        } else {
	          ret = n;
	          Logger.log(cls.getSimpleName(), ret + "(offset=" + ( start-annotation.size() ) + ", size=" +annotation.size());
	        }
	        
	        break;
		case String:
	        int strLength = 0;
	        // Stops at the first zero byte or after size bytes, so a value that fills the whole
	        // field has no terminator; the bytes are decoded with the platform default charset.
	        while(strLength<annotation.size() && binary[start+strLength]!=0 ) {
	        	strLength++;
	        }
	        ret = new String(binary,start,strLength); 
	        Logger.log(cls.getSimpleName(), ret + "(offset=" + start + ", size=" +annotation.size());
	        start += annotation.size();
		
			break;
		case Object:
			// The nested record starts at the current offset, and parse counts its width with
			// getSize.
			ret = parse(binary,start,binary.length-start,annotation.clazz());
			break;
		// Type.Bytes has no decoding here and yields null.
		default:
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Creates cls through its no-argument constructor and fills each annotated field from binary,
	 * starting at start; an array field reads length consecutive elements. Any exception, such as
	 * reading past the end of binary, is printed and makes the result null, so callers must check
	 * for null.
	 */
	public static <E extends BaseJniMessage> E parse(byte[] binary, int start,int length,Class<E> cls) {
		E ret = null;
		try {
			ret = cls.newInstance();
		    for( Field f : getFields(cls) ) {
		    	// The fields are private, so access checks are turned off before set.
		    	f.setAccessible(true);
		    	FieldType annotation = f.getAnnotation(FieldType.class);
		    	ArrayType aannotation = f.getAnnotation(ArrayType.class);
		    	
		    	Object value;		    	
		    	if( aannotation != null ) {
		    		value = Array.newInstance(f.getType().getComponentType(), aannotation.length());
			    	for( int i =0;i<aannotation.length();i++ ) {
			    		Array.set(value, i, getValue(cls,f,binary,start));
						start += getSize(annotation);
			    	}
		    	} else {
					value = getValue(cls,f,binary,start);
					start += getSize(annotation);
		    	} 
				f.set(ret, value);
		    }
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
}
