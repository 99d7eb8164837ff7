/*
 * Lays out a list of child views of type T in one horizontal row across a bar of fixed height.
 * Subclasses fill toolbarItems and call updateConstraints, which rebuilds the constraints of every
 * item so that the items form a spread chain from the start edge to the end edge. Each item takes
 * the full height, and the chain shares the width among them, with equal gaps set by one margin.
 */
package com.brivono.fs.ekey.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.brivono.fs.ekey.R;

import java.util.ArrayList;

import uu.toolbox.logging.UULog;

/**
 * This is the base class for toolbars in eKey. It keeps the toolbar items in an ArrayList
 * and lays them out horizontally with constraints.
 */
public class EKToolbar<T extends View> extends ConstraintLayout {


    // Members

    protected static final int ID_START = 1000;

    /**
     * Left-to-right order of the row; constraints are keyed by each item's getId(), so items need
     * distinct ids.
     */
    protected final ArrayList< T > toolbarItems = new ArrayList<> ();


    // Private Methods

    private void initLayout ( @Nullable AttributeSet attrs ) {

        int height = this.getResources().getDimensionPixelSize ( R.dimen.button_bar_height );
        // Full parent width at the fixed button bar height.
        this.setLayoutParams ( new ViewGroup.LayoutParams ( ViewGroup.LayoutParams.MATCH_PARENT, height ) );
    }



    // Protected Methods

    protected int getItemMargin () {
        return this.getResources().getDimensionPixelSize ( R.dimen.button_bar_margin );
    }

    /**
     * Sets up the constraints for the contained toolbar items.
     */
    protected void updateConstraints () {

        try {

            ConstraintSet constraintSet = new ConstraintSet ();
            // Cloning keeps any constraints of other children; only the listed items are
            // rewritten.
            constraintSet.clone ( this );

            int itemMargin = this.getItemMargin();

            for ( int index = 0; index < this.toolbarItems.size(); index++ ) {

                int viewId = this.toolbarItems.get(index).getId();

                // With items A, B, C: A starts at the parent and ends at B, B runs from A to C,
                // and C ends at the parent. The links in both directions are what make them a
                // chain.
                int prevEntryId = index > 0
                        ? this.toolbarItems.get(index - 1).getId()
                        : ConstraintSet.UNSET;

                int nextIndex = index + 1;
                int nextEntryId = nextIndex < this.toolbarItems.size()
                        ? this.toolbarItems.get(nextIndex).getId()
                        : ConstraintSet.UNSET;

                constraintSet.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                if ( prevEntryId != ConstraintSet.UNSET ) {
                    constraintSet.connect(viewId, ConstraintSet.START, prevEntryId, ConstraintSet.END);
                } else {
                    constraintSet.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
                }
                if ( nextEntryId != ConstraintSet.UNSET ) {
                    constraintSet.connect ( viewId, ConstraintSet.END, nextEntryId, ConstraintSet.START );
                } else {
                    constraintSet.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
                }

                constraintSet.setMargin(viewId, ConstraintSet.TOP, itemMargin);
                constraintSet.setMargin(viewId, ConstraintSet.BOTTOM, itemMargin);
                // Only the first item gets a start margin; each other item relies on its left
                // neighbor's end margin, so both outer edges and each gap get one margin.
                constraintSet.setMargin(viewId, ConstraintSet.END, itemMargin);

                if ( index == 0 ) {
                    constraintSet.setMargin(viewId, ConstraintSet.START, itemMargin);
                    // Chain style is read from the head of the chain, the first item.
                    constraintSet.setHorizontalChainStyle(viewId, ConstraintSet.CHAIN_SPREAD );
                } else {
                    constraintSet.setMargin(viewId, ConstraintSet.START, 0);
                }

                constraintSet.setApplyElevation ( viewId, true );
                constraintSet.setElevation ( viewId, 0.0f );
                constraintSet.constrainHeight ( viewId, ConstraintSet.MATCH_CONSTRAINT );
                // Zero-size dimensions let the chain and parent edges set the size, so items share
                // the width equally.
                constraintSet.constrainWidth ( viewId, ConstraintSet.MATCH_CONSTRAINT );
            }

            constraintSet.applyTo ( this );

        } catch ( Exception exception ) {
            // On any failure the layout keeps its previous constraints and the exception is only
            // logged.
            UULog.debug ( this.getClass(), "updateConstraints", exception );
        }
    }


    // Constructors

    public EKToolbar ( Context context, AttributeSet attrs, int defStyleAttr ) {

        super ( context, attrs, defStyleAttr );
        this.initLayout ( attrs );
    }

    public EKToolbar ( Context context, AttributeSet attrs ) {

        super ( context, attrs );
        this.initLayout ( attrs );

    }

    public EKToolbar ( Context context ) {

        super ( context );
        this.initLayout ( null );

    }
}
