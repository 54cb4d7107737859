/*
 * Spinner adapter that draws each Gateway as its name and logo in the wiersz_spinner row layout,
 * both in the closed spinner and in the drop-down list. Both methods reuse a recycled view when
 * one is given and inflate a new row otherwise, then fill it from the Gateway at that position.
 * The items list is held both here and by the ArrayAdapter base class, and the lookups read the
 * field.
 */
package pl.elroza.free;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

final class GatewayArrayAdapter extends ArrayAdapter {

		
		/**
		 * The same list that is passed to the superclass; both view methods cast its elements to
		 * Gateway, so any other element type throws ClassCastException.
		 */
		private ArrayList items;
final ElroZa activity;


		public GatewayArrayAdapter(ElroZa elroza,Context context,  ArrayList items) {
		 // simple_spinner_item goes to the base class, but both view methods are overridden here
		 // and inflate wiersz_spinner instead.
		 super(context,  android.R.layout.simple_spinner_item, items);
		 this.activity=elroza;
			this.items = items;
		
		}

		
		@Override    public final View getDropDownView(int pos, View view, ViewGroup parent) {    
	         View v = view;    
	         if (v == null) {    
	             // first check to see if a view was passed in    
	              LayoutInflater inflater = 
	                   (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
	             // Inflated with a null parent, so the parent's layout params are not applied to
	             // the row root.
	             v = inflater.inflate(R.layout.wiersz_spinner, null);    
	         }    
	         //Pobiera dane dla danej pozycji na liście    
	         final Gateway bramka=(Gateway) items.get(pos);    
	         if (bramka != null) {    
	              ImageView icon=(ImageView) v.findViewById(R.id.ikona_spinner);    
	             TextView text = (TextView) v.findViewById(R.id.nazwa_bramki_spinner);    
	              if(text!=null) {
	            	// Below Honeycomb the text colour is set to black; on later versions the
	            	// colour from the layout is kept.
	            	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)    text.setTextColor(Color.BLACK); 
	              text.setText(bramka.getName());    }
	              if(icon!=null) icon.setImageResource(bramka.getLogo());    
	            }    
	         return v;    
	     } 
		
		 @Override    public final View getView(int pos, View view, ViewGroup parent) {    
		         View v = view;    
		         if (v == null) {    
		             // first check to see if a view was passed in    
		             LayoutInflater inflater = 
		                   (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		             v = inflater.inflate(R.layout.wiersz_spinner, null);    
		         }    
		         //Pobiera dane dla danej pozycji na liście
	           Gateway bramka;   
	        // Unlike getDropDownView, a null list or a position past the end gives a null gateway,
	        // and the row comes back without its text or icon being set.
	        if(items!=null&&pos<items.size()) bramka=(Gateway)items.get(pos);    
	         else bramka=null;
		         if (bramka != null) {    
	              ImageView icon=(ImageView) v.findViewById(R.id.ikona_spinner);    
	             TextView text = (TextView) v.findViewById(R.id.nazwa_bramki_spinner);    
	              if(text!=null) {
	            	if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) text.setTextColor(Color.BLACK); 
	            	text.setText(bramka.getName());    }
	              if(icon!=null) icon.setImageResource(bramka.getLogo());    
	            }    
		         return v;    
	    }    

		
	
		
	}
