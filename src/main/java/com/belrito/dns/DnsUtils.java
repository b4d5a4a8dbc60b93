/*
 * Resolves DNS records with the dnsjava Lookup class and returns them as string arrays, where null
 * means no usable answer. resolveSRV builds a _service._proto.domain name and keeps only the two
 * best SRV targets; resolveDNSHost returns every SRV or NAPTR record for a name as fixed fields.
 * Both swallow lookup exceptions. Loading the class also loads the native DNS library, so a
 * missing library fails before either method can run.
 */
package com.belrito.dns;

import android.text.TextUtils;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class DnsUtils {
	static
	{
		System.loadLibrary("DNS");
	}

	/**
	 * Any type other than RTV_SRV or RTV_NAPTR maps to this in resolveDNSHost, which then returns
	 * null; RTV_A and RTV_AAAA get no case there.
	 */
	public static final int RTV_Undefined = -1;

	public static final int RTV_A 	  = 1;
	public static final int RTV_SRV   = 33;
	public static final int RTV_NAPTR = 35;
	public static final int RTV_AAAA  = 28;

	public static String[][] resolveSRV(String service, String proto, String domain)
	{
		String records[][] = null;

		if (TextUtils.isEmpty(service) || TextUtils.isEmpty(proto) || TextUtils.isEmpty(domain))
			return records;
		
		// For example, sip, tcp and domain d give _sip._tcp.d.
		String q = "_" + service + "._" + proto + "." + domain;


		int srvType  = Type.SRV;

		// Slot 0 holds the best {host, port}, slot 1 the runner-up.
		String resHosts[][] = {
				new String[2],
				new String[2]
		};

		// Starting at the largest int lets the first valid record win; a lower priority value is
		// better, and a higher weight breaks ties.
		int currentPriority = Integer.MAX_VALUE;
		int nextPriority = Integer.MAX_VALUE;

		int nextWeight = 0;
		int currentWeight = 0;

		try 
		{
			Lookup srvLookup = new Lookup(q, srvType);
			org.xbill.DNS.Record[] srvRecords = srvLookup.run();

			if (srvRecords == null)
				return records;

			for (org.xbill.DNS.Record record : srvRecords)
			{
				SRVRecord srvRecord = (SRVRecord) record;

				if (srvRecord != null && srvRecord.getTarget() != null)
				{
					int weight = srvRecord.getWeight();
					int priority = srvRecord.getPriority();

					// Example: (priority 10, weight 5, A), then (10, 20, B), then (20, 0, C). A
					// becomes best; B ties on priority with more weight, so A moves to slot 1 and
					// B takes slot 0; C beats neither, so it is dropped, giving [B, A].
					if (priority < currentPriority || (priority == currentPriority && weight > currentWeight))
					{
						// The old best moves to slot 1 with its priority and weight. The clone
						// copies the pair, because slot 0 is then overwritten in place.
						if (!TextUtils.isEmpty(resHosts[0][0]))
						{
							resHosts[1] = resHosts[0].clone();

							nextPriority = currentPriority;
							nextWeight = currentWeight;
						}

						String hostName = srvRecord.getTarget().toString();
						// The trailing dot of the absolute name is removed, so host.d. becomes
						// host.d.
						if (hostName.endsWith("."))
						{
							hostName = hostName.substring(0, hostName.length() - 1);
						}

						resHosts[0][0] = hostName;
						resHosts[0][1] = Integer.toString(srvRecord.getPort());

						currentPriority = srvRecord.getPriority();
						currentWeight = weight;

					} else if (priority < nextPriority || (priority == nextPriority && weight > nextWeight))
					{
						// A record that loses to the best but beats the runner-up replaces slot 1
						// only.
						String hostName = srvRecord.getTarget().toString();
						if (hostName.endsWith("."))
						{
							hostName = hostName.substring(0, hostName.length() - 1);
						}

						resHosts[1][0] = hostName;
						resHosts[1][1] = Integer.toString(srvRecord.getPort());

						nextPriority = srvRecord.getPriority();
						nextWeight = weight;
					}
				}
			}
		} catch (Exception ex) {
		}

		// Two rows, one row, or null when no target was found or the lookup threw. Slot 1 is never
		// set alone, because the first valid record always fills slot 0.
		if (!TextUtils.isEmpty(resHosts[0][0]) && !TextUtils.isEmpty(resHosts[1][0]))
		{
			records = new String[2][2];
			records[0] = resHosts[0];
			records[1] = resHosts[1];
		}
		else if (!TextUtils.isEmpty(resHosts[0][0]))
		{
			records = new String[1][2];
			records[0] = resHosts[0];
		}


		return records;
	}

	public static String[][] resolveDNSHost(int type, String domain) {
		String records[][] = null;

		if (TextUtils.isEmpty(domain))
			return records;

		int retrieveType = RTV_Undefined;
		int valueCount = 0;
		switch(type)
		{
		case RTV_SRV: {
			retrieveType = Type.SRV;
			// SRV rows are target, port, priority, weight and TTL; NAPTR rows are service and
			// replacement. Targets keep their trailing dot here, unlike in resolveSRV.
			valueCount = 5;
			break;
		}
		case RTV_NAPTR: {
			retrieveType = Type.NAPTR;
			valueCount = 2;
			break;
		}
		
		default:break;
		}
		if(retrieveType == RTV_Undefined)
			return records;
			
		try {
			Lookup lookup = new Lookup(domain, retrieveType);

			org.xbill.DNS.Record[] lookupResult = lookup.run();

			// Any result other than SUCCESSFUL returns null.
			if (lookup.getResult() != org.xbill.DNS.Lookup.SUCCESSFUL)
				return records;

			// One row per record. If an exception occurs after this allocation, the array is still
			// returned, with null rows from that point on.
			records = new String[lookupResult.length][valueCount];
			int count = 0;
			for (Record record : lookupResult)
			{
				String[] values = new String[valueCount];
				assert(record.getType() == retrieveType);
				switch(retrieveType)
				{
				case Type.SRV:
				{
					org.xbill.DNS.SRVRecord srvRecord = (SRVRecord) record;
					values[0] = srvRecord.getTarget().toString();
					values[1] = Long.toString((long) srvRecord.getPort());
					values[2] = Long.toString((long) srvRecord.getPriority());
					values[3] = Long.toString((long) srvRecord.getWeight());
					values[4] = Long.toString((long) srvRecord.getTTL());
				}break;
				case Type.NAPTR:
				{
					org.xbill.DNS.NAPTRRecord naptrRecord = (NAPTRRecord) record;
					values[0] = naptrRecord.getService().toString();
					values[1] = naptrRecord.getReplacement().toString();
				}break;
				default:break;
				}
				
				records[count++] = values;
			}
			

		} catch (Exception ex) {
		}

		return records;
	}

	public static native void initialize();
}
