/*
 * Reads total and index bytes, then up to 75 six-byte items, each parsed by ItemRecordParser; a
 * short read ends the loop early.
 */
package com.milerel.protocol;

class RecordGroupParser extends RecordGroup {

	RecordGroupParser(final byte[] code) {
		final ByteReader reader = new ByteReader(code);

		if(reader.size() >= 2) {
			total = reader.readInt(1, false);
			index = reader.readInt(1, false);
			for(int i = 0; i < 75; i++){
				byte[] item = reader.readBytes(6, true);
				if(item.length == 6){
					final ItemRecordParser itemRecord = new ItemRecordParser(item);
					items.add(itemRecord);
				} else {
					break;
				}
			}
		}
		sequence = reader.getPosition();
	}

}
