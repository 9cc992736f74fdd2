/*
 * Static helpers for whole-degree trigonometry from a lookup table, splitting a byte buffer into
 * text lines, string substitution, and keeping one data record in a named MIDP record store. The
 * sine and cosine methods fold any angle into 0..90 before indexing sineTable, and cos is built on
 * sin. writeRecordStore and readRecordStore share a layout of a single record: writing empties the
 * store and then adds one record, and reading returns the first record enumerated.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MiscUtil {

	/**
	 * Holds one entry per degree from 0 to 90, so sin(90) returns sineTable[90], which is 10000.
	 */
	public static final int sineTable[] = { 0, 175, 349, 523, 698, 872, 1045, 1219,
			1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090,
			3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
			5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428,
			6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771,
			7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829,
			8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563,
			9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945,
			9962, 9976, 9986, 9994, 9998, 10000 };

	public static int sin(int arg) {
		int sign = 1;

		// Uses sin(-x) = -sin(x): the sign is taken out here and applied again in each branch.
		if (arg < 0) {
			arg *= -1;
			sign = -1;
		}

		// 360 itself is not reduced and reaches the last branch, where sineTable[0] gives 0.
		if (arg > 360) {
			arg = arg % 360;
		}
		if (arg <= 90) {
			return sineTable[arg] * sign;
		} else if (arg > 90 && arg <= 180) {
			// Mirrors across 90 degrees, for example sin(120) reads sineTable[60].
			return sineTable[90 - (arg - 90)] * sign;
		} else if (arg > 180 && arg <= 270) {
			// For example sin(210) returns -sineTable[30], which is -5000.
			return -sineTable[arg - 180] * sign;
		} else
			return -sineTable[360 - (arg)] * sign;
	}

	public static int cos(int arg) {
		// Since cos(-x) = cos(x), the sign can simply be dropped.
		arg = Math.abs(arg);

		if (arg >= 360) {
			arg = arg % 360;
		}

		if (arg <= 90) {
			return sin(90 - arg);
		} else if (arg > 90 && arg <= 180) {
			return -sin(arg - 90);
		} else if (arg > 180 && arg <= 270) {
			return sin(270 - (arg - 180));
		} else {
			// For example cos(300) calls -sin(330), and sin(330) is -5000, so the result is 5000.
			return -sin(360 - (arg - 270));
		}
	}

	// 分割成行显示 Byte to Lines
	public static final String[] splitLines(byte bData[]) {

		// Counts one more line than there are '\n' bytes, so a buffer with no newline gives one
		// line.
		int line = 1;
		String result[];

		for (int i = 0; i < bData.length; i++) {
			if (bData[i] == '\n') {
				line++;
			}
		}

		result = new String[line];

		for (int i = 0, n = 0; n < result.length; n++) {
			int j = i;

			while (j < bData.length && bData[j] != '\n' && bData[j] != '\r') {
				// Changes the caller's array in place. A 0xAC byte becomes a '\n' inside the
				// current line. It does not start a new line, because lines were already counted.
				if ((bData[j] & 0xFF) == 0xAC) {
					bData[j] = '\n';
				}
				j++;
			}

			// Convert a subset of the specified byte array to a new String
			// using the default encoding
			result[n] = new String(bData, i, j - i);

			// Moves past the terminator byte. For "ab\r\ncd" the first line is "ab", i becomes 3,
			// and the '\r' check below moves it to 4.
			i += j - i + 1;

			if (j < bData.length) {
				if (bData[j] == '\r') {
					i += 1;
				}
			}
		}
		return result;
	}

	/**
	 * Opens the store, creating it if absent, and deletes every record. Any exception is only
	 * printed.
	 */
	public static void clearRecordStore(String name) {
		
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                rs.deleteRecord(recordId);
            }
            rs.closeRecordStore();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces everything in the store with one record holding the bytes of bos, then closes bos.
     */
    public static void writeRecordStore(String name, ByteArrayOutputStream bos) {

        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                rs.deleteRecord(recordId);
            }

            byte data[] = bos.toByteArray();

            rs.addRecord(data, 0, data.length);

            rs.closeRecordStore();
            bos.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static DataInputStream readRecordStore(String name) {
        try {
            // Passing false means a missing store throws, and the catch below turns that into
            // null.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);

                // Reads only the first enumerated record. The byte array is held by the stream, so
                // closing the store in the finally block leaves the stream readable.
                ByteArrayInputStream bin = new ByteArrayInputStream(re.nextRecord());
                DataInputStream in = new DataInputStream(bin);
                return in;
            } finally {
                rs.closeRecordStore();
            }

        } catch (Exception e) {
            return null;
        }
    }
	
	//字串內容Replace
	public static String replace(String data,String fix,String fixit)
	{
		if(data.length() == 0)
			return data;
		
		int fixlen = fix.length();

		// An empty fix must return here, because indexOf("") always finds position 0 and the loop
		// would never end.
		if(fixlen == 0)
			return data;

		StringBuffer strbuff = new StringBuffer();
		
		int pos; 
		// Replaces matches left to right without overlap: replace("a-b-c", "-", "+") gives
		// "a+b+c".
		while( (pos = data.indexOf(fix))!= -1) 
		{
			
			if(pos != 0)
			{
				strbuff.append( data.substring(0, pos) ).append(fixit);
			}else
			{
				strbuff.append(fixit);
			}
			data = data.substring(pos + fixlen);
		}

		strbuff.append(data);

		return strbuff.toString();
	}

}
