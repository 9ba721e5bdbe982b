package com.syvoria.unica;

import java.io.Serializable;
import java.util.ArrayList;

	// Holder for data that must be persisted across application execution
	class SavedState implements Serializable {
		/**
		 * Serialization writes these lists with their elements, so each element type must
		 * implement Serializable.
		 */
		public ArrayList<SettingsHolder>	outSmsButtons = new ArrayList<SettingsHolder>();
        // List of status texts
        public ArrayList<StatusText> homeSmsButtons = new ArrayList<StatusText>();
        public ArrayList<CredentialsHolder>	photoSmsButtons = new ArrayList<CredentialsHolder>();
	}
