/*
 * Handles the outcome of a pass deletion. On success it reloads the passes of the container
 * fragment's organisation with a LoadPassesTask and hands that task the container's
 * passDeleteCallback. Errors are dropped.
 */
package com.melvevex.passes.ui;

class DeleteResultHandler implements DeletePassCallback
{

    final
    PassDeleteHandler parentListener;

    DeleteResultHandler(PassDeleteHandler pdh) {
        parentListener = pdh;
    }

    @Override
    public void onDeleted()
    {
        new LoadPassesTask(parentListener.containerFragment.getActivity(), parentListener.containerFragment.orgName, null, parentListener.containerFragment.passDeleteCallback).execute();
    }

    @Override
    public void onError(Exception ex)
    {
        //Errors are ignored
    }
}
