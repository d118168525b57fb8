/*
 * Fits the expansion-file DownloaderService by naming FileDownloaderAlarmReceiver as its alarm
 * receiver and returning the public key and salt held by DCCore's licensing object. That object is
 * cast to DCLicensingGoogle, and each getter returns null when DCCore's instance or its licensing
 * object is null.
 */
package com.elritia.phoenix;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FileDownloaderService extends DownloaderService {

	@Override
	public String getAlarmReceiverClassName() {
		return FileDownloaderAlarmReceiver.class.getName();
	}

	@Override
	public String getPublicKey() {
		String publicKey = null;
		
		DCCore dcCore = DCCore.getInstance();
		if (dcCore != null) {
			DCLicensingGoogle dcLicensing = (DCLicensingGoogle)dcCore.getDCLicensing();
			if (dcLicensing != null) {
				publicKey = dcLicensing.getPublicKey();
			}
		}
		
		return publicKey;
	}

	@Override
	public byte[] getSALT() {
		byte[] salt = null;
		
		DCCore dcCore = DCCore.getInstance();
		if (dcCore != null) {
			DCLicensingGoogle dcLicensing = (DCLicensingGoogle)dcCore.getDCLicensing();
			if (dcLicensing != null) {
				salt = dcLicensing.getSalt();
			}
		}
		
		return salt;
	}
}
