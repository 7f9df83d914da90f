package com.mivelix;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ContactStore;
import unnamed.AppController;
import unnamed.PinEntryForm;
import unnamed.RecordStoreHelper;

/**
 * Adds a contact store, a contact list and a fixed set of device properties to the stores and
 * report of the base MIDlet.
 */
public class FMain extends LMain{

	/**
	 * Looked up one by one in describe(); a property the device does not define is written as
	 * "key=null".
	 */
	private static final String[] propertyKeys = new String[]{
		"microedition.profiles",
		"microedition.configuration",
		"microedition.platform",
		"microedition.encoding",
		"microedition.locale",
		"device.model",
		"software.version",
		"microedition.io.file.FileConnection.version",
		"microedition.pim.version",
		"microedition.location.version",
		"microedition.jtwi.version",
		"microedition.media.version",
		"video.encodings",
		"video.snapshot.encodings",
		"audio.encodings",
		"supports.recording",
		"supports.video.capture",
		"supports.audio.capture",
		"supports.mixing",
		"streamable.contents",
		"Bluetooth.api.version",
		"fileconn.dir.photos",
		"fileconn.dir.videos",
		"fileconn.dir.tones",
		"fileconn.dir.memorycard",
		"fileconn.dir.photos.name",
		"fileconn.dir.videos.name",
		"fileconn.dir.tones.name",
		"fileconn.dir.memorycard.name",
		"com.nokia.network.access"
	};
	
	public ContactStore contactStore;

	public FMain(){
		this.compress = true;
	}

	public final int[] getSizes(int sizeLimit){
		// Reserves 5125 bytes for the contact store and ContactStore.storageSize(5125) for its
		// list. These land in slots 7 and 9 of the sizes array.
		return LMain.computeSizes(sizeLimit, 5125, ContactStore.storageSize(5125));
	}

	public final void createController(){
		this.controller = new AppController(this.display, this, this.headerStore,
						this.contactStore, this.logStore);
		this.controller.commandListener = this;
	}

	public final void showRegisterNotice(){
		PinEntryForm form = new PinEntryForm(this.baseUrl, this.fallbackUrl, this,
						this.controller, this.logStore);
		this.controller.showScreen(form);
	}

	public final void openStores(int[] szs) throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException,
					IOException{
		super.openStores(szs);
		// Runs after super.openStores so logStore exists. szs[7] is the 5125 passed to
		// computeSizes.
		this.contactStore = new ContactStore(new RecordStoreHelper("svbtc.rs"),
						this.logStore, szs[7]);
	}

	public final void closeStores(){
		super.closeStores();
		this.contactStore = null;
	}

	public final String describe() throws RecordStoreException{
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append(super.describe());
		// Requires openStores to have run, since contactStore is null before it and after
		// closeStores.
		stringbuffer.append(this.contactStore.describe());
		stringbuffer.append('\n');
		for(int i = 0; i < propertyKeys.length; i++){
			stringbuffer.append(propertyKeys[i]);
			stringbuffer.append('=');
			stringbuffer.append(System.getProperty(propertyKeys[i]));
			stringbuffer.append('\n');
		}
		return stringbuffer.toString();
	}

}
