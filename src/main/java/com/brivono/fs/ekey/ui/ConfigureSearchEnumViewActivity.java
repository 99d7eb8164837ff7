/*
 * Lets the user pick values for one search criterion from a checkable list, writing each tap
 * straight back into the shared MarketArea or SearchCriteria objects passed in as parameters.
 * Field indexes 1, 3 and 5 are market-area fields whose choices are the selected flags on
 * marketArea.getFields(index). Index 1 is a database-backed area list filtered by the search box
 * through SearchAreaAdapter, while 3 and 5 use SearchEnumAdapter over the field array. Every other
 * index lists the header's enumValues and keeps the chosen positions in compareIntArrayValue. Row
 * appearance comes only from setItemSelected and setItemUnselected, which the adapters, the click
 * listener and the menu all call.
 */
package com.brivono.fs.ekey.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brivono.fs.ekey.R;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.database.AndroidLocalDatabase;

import java.util.ArrayList;

//===========================================================================
public class ConfigureSearchEnumViewActivity extends ViewActivityBase {
   //*****************************************************************************
   class SearchAreaAdapter extends SimpleCursorAdapter {
    //=======================
    public SearchAreaAdapter( Context context, int layout, Cursor c, String[] from, int[] to ) {
     super( context, layout, c, from, to );
    }
    
    //=======================
    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
     TextView text = (TextView)view.findViewById(R.id.configureSearchEnumDisplayText);
     text.setText( cursor.getString( 1 ) );
     CheckBox cb = (CheckBox)view.findViewById( R.id.configureSearchEnumCheckbox );
     // The checkbox is made non-clickable so taps go to the list's item click listener rather than
     // toggling the box on its own.
     cb.setClickable( false );
     // Recycled views keep the previous row's look, so each bind sets the selected or unselected
     // style explicitly.
     if ( marketArea.getFields( 1 )[cursor.getInt( 0 )].selected ) {
      setItemSelected( view );
     } else {
      setItemUnselected( view );
     }
    }
   }
   //*****************************************************************************
   class SearchEnumAdapter extends ArrayAdapter {
    //=======================
    public SearchEnumAdapter( Context context, int layout, Object[] list ) {
     super( context, layout, list );
    }
    
    //=======================
    public View getView( int position, View convertView, ViewGroup parent ) {
     View row = convertView;

     // Reuses convertView when given and inflates the row layout only for a new row.
     if ( row == null ) {
      LayoutInflater mInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      row = mInflater.inflate( R.layout.configure_search_enum_row_view, parent, false );
     }

     TextView text = (TextView)row.findViewById( R.id.configureSearchEnumDisplayText );
     CheckBox cb = (CheckBox)row.findViewById( R.id.configureSearchEnumCheckbox );
     cb.setClickable( false );
     if ( searchCriteria.fieldIndex != 1 && searchCriteria.fieldIndex != 3 && searchCriteria.fieldIndex != 5 ) {
      if ( fieldHeaders[searchCriteria.fieldIndex].enumValues.length > 0 ) {
       text.setText( fieldHeaders[searchCriteria.fieldIndex].enumValues[position] );
       // An enum row is selected when its position appears anywhere in compareIntArrayValue; for
       // example, values {2, 5} mark rows 2 and 5.
       for ( int i = 0; i < searchCriteria.compareIntArrayValue.length; i++ ) {
        if ( searchCriteria.compareIntArrayValue[i] == position ) {
         setItemSelected( row );
         // The early returns skip the final unselect, which still runs for any row that matched
         // nothing so a recycled checked view is cleared.
         return row;
        }
       }
      }
     } else {
      text.setText( marketArea.getFields( searchCriteria.fieldIndex )[position].description );
      if ( marketArea.getFields( searchCriteria.fieldIndex )[position].selected ) {
       setItemSelected( row );
       return row;
      }
     }
     setItemUnselected( row );
     
     return row;
    }
   }
   
  private FieldHeader[] fieldHeaders;
  private MarketArea marketArea;
  private SearchCriteria searchCriteria;
  private SearchAreaAdapter mAreaAdapter;
  private SearchEnumAdapter mAdapter;
   private Cursor areaCursor;
  private ListView searchList;
  private EditText searchText;
  private TextView footerDivider;
  private AndroidLocalDatabase localDB;

  /**
   * Expects parameters to be an Object[] of MarketArea, FieldHeader[] and SearchCriteria, in that
   * order; a different shape fails with a cast or index exception.
   */
  protected void initView( Object parameters ) {
      setContentView(R.layout.configure_search_enum_view);
      localDB = (AndroidLocalDatabase)localDatabase;
   
      Object[] objListTemp = (Object[])parameters;
      marketArea = (MarketArea)objListTemp[0];
      fieldHeaders = (FieldHeader[])objListTemp[1];
      searchCriteria = (SearchCriteria)objListTemp[2];

      Object[] objList = null;
   
      if ( isMarketAreaSearch() ) {
       objList = marketArea.getFields( searchCriteria.fieldIndex );
      } else {
       // ArrayAdapter needs an Object[], so the enum strings are copied one by one into a new
       // array of the same length.
       objList = new Object[fieldHeaders[searchCriteria.fieldIndex].enumValues.length];
       for ( int i = 0; i < objList.length; i++ ) {
        objList[i] = fieldHeaders[searchCriteria.fieldIndex].enumValues[i];
       }
      }
   
      searchList = (ListView)findViewById( R.id.configureSearchEnumSearchList );
      searchText = (EditText)findViewById( R.id.configureSearchEnumSearchText );
      footerDivider = (TextView)findViewById( R.id.configureSearchEnumDivider );
      
      if ( searchCriteria.fieldIndex == 1 ) {
       // Starts with an empty filter string; each later edit of the search box replaces this
       // cursor.
       areaCursor = localDB.getAreaCursor( "", marketArea.getFields( 1 ) );
       mAreaAdapter = new SearchAreaAdapter( this, R.layout.configure_search_enum_row_view, areaCursor, new String[] {
       "Area"}, new int[] {
        R.id.configureSearchEnumDisplayText} );
       searchList.setAdapter( mAreaAdapter );
       searchText.addTextChangedListener( new android.text.TextWatcher() {
          @Override
          public void afterTextChanged( Editable s ) {
          }
      
          @Override
          public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
          }
      
          @Override
          public void onTextChanged( CharSequence s, int start, int before, int count ) {
           areaCursor = localDB.getAreaCursor( s.toString(), marketArea.getFields( 1 ) );

           // The footer divider is hidden while the filter matches no area rows.
           if ( areaCursor.getCount() == 0 ) {
            footerDivider.setVisibility( View.INVISIBLE );
           } else {
            footerDivider.setVisibility( View.VISIBLE );
           }
           // changeCursor also closes the cursor it replaces, so only the latest one is left for
           // onDestroy to close.
           mAreaAdapter.changeCursor( areaCursor );
          }
       } );
       // Keeps the keyboard from opening on its own even though the search box is shown for area
       // filtering.
       getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
      } else {
       mAdapter = new SearchEnumAdapter( this, R.layout.configure_search_enum_row_view, objList );
       searchList.setAdapter( mAdapter );
       // Only the area list can be filtered, so the search box is removed from the layout for
       // every other field.
       searchText.setVisibility( View.GONE );
      }

      searchList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
          public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
           if ( isMarketAreaSearch() ) {
            int index;
            // For the filtered area list, positions shift with the filter, so the row id is the
            // index into getFields(1); the cursor's ids must therefore be positions in that array.
            if ( searchCriteria.fieldIndex == 1 ) {
             index = (int)id;
            } else {
             index = position;
            }
            // The view's style is flipped to match the new state before the flag itself is
            // inverted.
            if ( marketArea.getFields( searchCriteria.fieldIndex )[index].selected ) {
             setItemUnselected( v );
            } else {
             setItemSelected( v );
            }
            marketArea.getFields( searchCriteria.fieldIndex )[index].selected = !marketArea.getFields( searchCriteria.fieldIndex )[index].selected;
           } else {
            boolean found = false;
            ArrayList<Integer> tempArray = new ArrayList<Integer>();
            int j;
            // Rebuilds the selection list, dropping the tapped position if present; for example,
            // {2, 5} with a tap on 5 gives {2}, and a tap on 3 gives {2, 5, 3}.
            for ( j = 0; j < searchCriteria.compareIntArrayValue.length; j++ ) {
             tempArray.add( new Integer(searchCriteria.compareIntArrayValue[j]) );
             if ( searchCriteria.compareIntArrayValue[j] == position ) {
              setItemUnselected( v );
              tempArray.remove( j );
              found = true;
             }
            }
            if ( !found ) {
             setItemSelected( v );
             tempArray.add( new Integer(position) );
            }
            // Converts the Integer list back to the int[] that SearchCriteria stores.
            Integer[] objInt = new Integer[tempArray.size()];
            tempArray.toArray( objInt );
            int[] buffer = new int[objInt.length];
            for ( j = 0; j < buffer.length; j++ ) {
             buffer[j] = objInt[j];
            }
            searchCriteria.compareIntArrayValue = buffer;
           }
          }
       } );
  }
  
  //---------------------------------------------------------------------------
  private boolean isMarketAreaSearch() {
   // Fields 1, 3 and 5 keep their choices in MarketArea; all other indexes keep them in
   // SearchCriteria.
   return (searchCriteria.fieldIndex == 1 || searchCriteria.fieldIndex == 3 || searchCriteria.fieldIndex == 5);
  }
  
  //---------------------------------------------------------------------------
  protected String getViewTitle() {
   return (isMarketAreaSearch()) ? UiTools.getEditMarketAreaEnumContext( searchCriteria.fieldIndex ) : UiTools.formatEditSearchCriteriaContextLabel(fieldHeaders[searchCriteria.fieldIndex]);
  }

  //---------------------------------------------------------------------------
  protected String getHelpFile() {
      return "";
  }  

  //---------------------------------------------------------------------------
  public boolean onCreateOptionsMenu(Menu menu) {
   MenuInflater inflater = getMenuInflater();
   inflater.inflate(R.menu.configure_market_area_selection_view_menu, menu);
      
   return true;
  }


//---------------------------------------------------------------------------
  public boolean onOptionsItemSelected(MenuItem item) {
      boolean handleEvent = true;
      
      // Handle item selection
      switch (item.getItemId()) {
      case R.id.ClearAllMenuItem:
    	  // Only the views currently on screen exist as children, so they are restyled here;
    	  // off-screen rows pick up the new state when the adapter binds them.
    	  for ( int i = 0; i < searchList.getChildCount(); i++ ) {
    		  setItemUnselected( searchList.getChildAt( i ) );
    	  }
    	  
    	  if ( isMarketAreaSearch() ) {
    		  // Goes through every row the adapter holds; for the area list that means only the
    		  // rows matching the current filter, so a filter showing 3 of 20 areas clears just
    		  // those 3.
    		  for ( int i = 0; i < searchList.getCount(); i++ ) {
    			  int index = ( searchCriteria.fieldIndex == 1 ) ? (int)searchList.getItemIdAtPosition( i ) : i;
    			  marketArea.getFields( searchCriteria.fieldIndex )[index].selected = false;
    	      }
    	  } else {
    		  searchCriteria.compareIntArrayValue = new int[0];
    	  }
         break;
      case R.id.SelectAllMenuItem:
    	  for ( int i = 0; i < searchList.getChildCount(); i++ ) {
    		  setItemSelected( searchList.getChildAt( i ) );
    	  }

    	  if ( isMarketAreaSearch() ) {
    		  for ( int i = 0; i < searchList.getCount(); i++ ) {
    			  int index = ( searchCriteria.fieldIndex == 1 ) ? (int)searchList.getItemIdAtPosition( i ) : i;
    			  marketArea.getFields( searchCriteria.fieldIndex )[index].selected = true;
    	      }
    	  } else {
    		  // Selecting all enum values stores every position, so 4 values give {0, 1, 2, 3}.
    		  searchCriteria.compareIntArrayValue = new int[searchList.getCount()];
    		  for ( int i = 0; i < searchList.getCount(); i++ ) {
    			  searchCriteria.compareIntArrayValue[i] = i;
    		  }
    	  }
         break;
      default:
         handleEvent = super.onOptionsItemSelected(item);
         break;
      }

      return handleEvent;
  }   
  
  //---------------------------------------------------------------------------
  @Override
  protected void onDestroy() {
   super.onDestroy();
   // areaCursor is only set for the area field, so other fields have nothing to close.
   if ( areaCursor != null ) {
    areaCursor.close();
   }
  }

  //---------------------------------------------------------------------------
  private static void setItemSelected( View v ) {
   CheckBox cb = (CheckBox)v.findViewById( R.id.configureSearchEnumCheckbox );
   cb.setChecked( true );
   TextView text = (TextView)v.findViewById( R.id.configureSearchEnumDisplayText );
   text.setTypeface( Typeface.DEFAULT_BOLD );
  }

  //---------------------------------------------------------------------------
  private static void setItemUnselected( View v ) {
   CheckBox cb = (CheckBox)v.findViewById( R.id.configureSearchEnumCheckbox );
   cb.setChecked( false );
   TextView text = (TextView)v.findViewById( R.id.configureSearchEnumDisplayText );
   text.setTypeface( Typeface.DEFAULT );
  }
}
