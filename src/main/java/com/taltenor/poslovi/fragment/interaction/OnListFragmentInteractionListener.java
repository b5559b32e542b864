/*
 * Callback that receives the document a list fragment interacted with.
 */
package com.taltenor.poslovi.fragment.interaction;

import com.taltenor.poslovi.domain.Document;

public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction(Document item);
}
