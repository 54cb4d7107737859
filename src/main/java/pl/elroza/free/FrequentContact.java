package pl.elroza.free;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Reprezentacja pojedynczego kontaktu z listy kontaktow czesto uzywanych.
 */
public final class FrequentContact {
	// atrybuty kontaktu
	private String contactId = null;
	private String name = null;
	private String number = null;
	private String label = null;
	
	/**
     * Wczytuje ze wskazanej bazy zdjecie powiazane z kontaktem.
     * @param resolver Resolver aKontentu
     * @return Zdjecie kontaktu
     */
	public final Bitmap loadPhoto(ContentResolver resolver) {
		return Kontakty.getContactPhoto(resolver, this.contactId);
	}
	
	/**
     * Odczytuje ID kontaktu.
     * @return Identyfikator kontaktu
     */
	public final String getContactId() {
		return this.contactId;
	}
	
	/**
     * Ustawia parametr ID kontaktu.
     * @param id id kontaktu
     */
	public final void setContactId(String id) {
		this.contactId = id;
	}
	
	/**
     * Zwraca przypisana kontaktowi etykiete.
     * @return Etykieta kontaktu
     */
	public final String getLabel() {
		return this.label;
	}
	
	/**
     * Ustawia imie oraz nazwisko kontaktu
     * @param name Imie i nazwisko
     */
	public final void setName(String name) {
		this.name = name;
	}
	
	/**
     * Zwraca numer kontaktu.
     * @return Numer telefonu
     */
	public final String getPhoneNumber() {
		// An 11-digit number starting with "48" loses that prefix, e.g. "48601234567" gives
		// "601234567"; a null number throws here.
		if (this.number.length() == 11 && this.number.startsWith("48")) {
			return this.number.substring(2);				
		} 
		else {
			return this.number;
		}
	}
	
	/**
     * Ustawia numer telefonu.
     * @param number Numer telefonu
     */
	public final void setNumber(String number) {
		this.number = number;
	}
	
	/**
     * Zwraca imie i nazwisko zapisane w obiekcie.
     * @return Imie i nazwisko 
     */
	public final String getName() {
		return this.name;
	}
	
	/**
     * Ustawia etykiete przypisana do kontaktu
     * @param label Etykieta
     */
	public final void setLabel(String label) {
		this.label = label;
	}

} // koniec klasy FrequentContact
