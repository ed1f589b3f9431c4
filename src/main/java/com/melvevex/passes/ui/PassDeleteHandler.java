/*
 * Deletes the pass on the container fragment's current pager page. It shows a progress alert,
 * splits the adapter's description of that page into a type id and a serial number, and runs a
 * DeletePassTask whose result goes to a DeleteResultHandler built on this handler.
 */
package com.melvevex.passes.ui;

import com.oblavo.android.R;

import roboguice.util.Ln;

class PassDeleteHandler implements PassActionListener
{

    final
    PassContainerFragment containerFragment;

    PassDeleteHandler(PassContainerFragment pcf) {
        containerFragment = pcf;
    }

    @Override
    public void onAction()
    {
        AlertFragment progress = AlertFragment.newInstance(containerFragment.getString(R.string.delete_pass_progress), false);
        progress.show(containerFragment.getFragmentManager(), "alert");

        int position = containerFragment.pager.getCurrentItem();
        String passIdentifier = containerFragment.adapter.describePass(position);
        // With limit 2 the string is split only at the first slash, so "a/b/c" gives type id "a"
        // and serial number "b/c".
        String[] parts = passIdentifier.split("/", 2);

        if (Ln.isDebugEnabled()) {
            Ln.d("Deleting pass: " + parts[0] + "/" + parts[1]);
        }

        new DeletePassTask(containerFragment.getActivity(), parts[0], parts[1], new DeleteResultHandler(this)).execute();
    }
}
