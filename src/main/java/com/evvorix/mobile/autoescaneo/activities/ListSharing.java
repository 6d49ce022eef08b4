/*
 * Builds a read-only text summary of one shopping list and lets the user either press send or
 * leave. onCreate reads the list code from the "CodeList" intent extra, wires the header buttons
 * and text fields, then calls formatMailContent. That method pulls the list and its items from the
 * DataManager singleton, groups item labels by department and writes the text into the content
 * field. The send button only shows the not-implemented popup, while cancel and the back key close
 * the activity.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ListSharing extends MshopActivity implements View.OnClickListener {
    private ButtonOverlayed sendBtn = null;
    private EditText toET = null;
    private EditText ccET = null;
    private EditText objectET = null;
    private EditText contentET = null;
    private ButtonOverlayed cancel = null;
    /**
     * Code of the list being shared, taken from the launching intent. formatMailContent uses it as
     * the key for both the list lookup and the item lookup, so it must be set before that call.
     */
    private String codeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_share);
        codeValue = getIntent().getStringExtra("CodeList");

        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.confButton(true, true);
        headerBar.gettVTitle().setText(getString(R.string.listsharing_text_bartitle));

        cancel = headerBar.getButtonLeft();
        cancel.setText(getString(R.string.listdetail_btn_cancel));
        cancel.setOnClickListener(this);

        TextViewCustomFont lblTo = (TextViewCustomFont) findViewById(R.id.textViewCustomFont1);
        lblTo.setTypeFace(this,"HelveticaNeueBold.ttf");
        TextViewCustomFont lblCC = (TextViewCustomFont) findViewById(R.id.textViewCustomFont2);
        lblCC.setTypeFace(this, "HelveticaNeue.ttf");
        TextViewCustomFont lblObject = (TextViewCustomFont) findViewById(R.id.textViewCustomFont3);
        lblObject.setTypeFace(this,"HelveticaNeue.ttf");

        //Button instanciation
        sendBtn = headerBar.getButtonRight();
        sendBtn.setOnClickListener(this);
        sendBtn.setText(R.string.listsharing_btn_send);

        toET = (EditText) findViewById(R.id.et_to);
        ccET = (EditText) findViewById(R.id.et_cc);
        objectET = (EditText) findViewById(R.id.et_object);
        contentET = (EditText) findViewById(R.id.et_content);

        // Runs last in onCreate because it writes into contentET, which is only looked up just
        // above.
        formatMailContent();

    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference against the header buttons kept in onCreate, so clicks
        // on any other view do nothing.
        if (v==sendBtn)
            notImplementedYetPopUp();
        else if (v==cancel)
            finish();
    }


    /**
     * Builds the body in three passes: collect distinct department codes, gather item labels per
     * department, then join them as one heading line per department followed by one tab-indented "
     * - label" line per item. Example: items A (dept X), B (dept Y, FREEFORM) and C (dept X) give
     * the department order Y, X, so the text is Y's heading with B, then X's heading with A and C.
     */
    private void formatMailContent(){
        // Get required information
        MshopShoppingList shoppingList = DataManager.getInstance(this).getShoppingListsList().get(codeValue);
        ArrayList<MshopShoppingListItem> data = DataManager.getInstance(this).getShoppingListItems(codeValue);
        // The opening fixed text plus the list label and a blank line start the body in both the
        // empty and the filled case.
        String listContent = getString(R.string.listsharing_text_content1) + shoppingList.getLabel() + "\n\n";
        // A list without items has no departments: the mail holds only its opening and closing text.
        if (data.isEmpty()) {
            contentET.setText(listContent + "\n" + getString(R.string.listsharing_text_content2));
            return;
        }
        ArrayList<String> presentDepartments = new ArrayList<String>();
        // The first item's department is seeded at the front. Any later new FREEFORM department is
        // pushed in ahead of it.
        presentDepartments.add(data.get(0).getDepartmentCode());

        // Get all different departments
        for (MshopShoppingListItem temp : data){
            String newCode = temp.getDepartmentCode();
            if(!presentDepartments.contains(newCode)){
                // A department first seen on a FREEFORM item goes to the front and any other new
                // department goes to the end. A department already present keeps its place
                // whatever the type of later items.
                if(temp.getItemType().getType().equalsIgnoreCase("FREEFORM")){
                    presentDepartments.add(0, newCode);
                } else {
                    presentDepartments.add(newCode);
                }
            }
        }

        // Create arrays to save departments with articles
        ArrayList<List<String>> sections = new ArrayList<List<String>>();
        ArrayList<String> separator = new ArrayList<String>();

        // Add articles for every department
        for (String depKey : presentDepartments){
            sections.add(new LinkedList<String>());
            // separator.get(i) is the heading for sections.get(i). Both lists grow together, one
            // entry per department, so their indices stay aligned in the join loop below. The
            // heading is whatever getDepartmentsSet maps the code to.
            separator.add(DataManager.getInstance(this).getDepartmentsSet().get(depKey));
            for (MshopShoppingListItem temp : data){
                String newCode = temp.getDepartmentCode();
                // Each department pass rescans every item, so the work is departments times items,
                // and item order inside a section follows the order of data.
                if(newCode.equalsIgnoreCase(depKey)){
                    // FREEFORM and BARCODE items both show getFreeform() and UNIT items show their
                    // need-unit label. Items of any other type are left out of the text.
                    if(temp.getItemType().getType().equalsIgnoreCase("FREEFORM")){
                        sections.get(sections.size() - 1).add(temp.getFreeform());
                    } else if(temp.getItemType().getType().equalsIgnoreCase("UNIT")){
                        sections.get(sections.size() - 1).add(temp.getNeedUnit().getLabel());
                    } else if(temp.getItemType().getType().equalsIgnoreCase("BARCODE")){
                        sections.get(sections.size() - 1).add(temp.getFreeform());
                    }
                }
            }
        }

        // Create email text
        for(int i = 0; i < sections.size(); i++){
            listContent += separator.get(i) + "\n";
            for(String product : sections.get(i)){
                listContent += "\t - " + product + "\n";
            }
        }
        listContent += "\n" + getString(R.string.listsharing_text_content2);

        // Insert text
        contentET.setText(listContent);
    }


    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back closes the screen, and returning false reports the key as not consumed.
        if ( keyCode == KeyEvent.KEYCODE_BACK )
            finish();
        return false;
    }

}//ListSharing
