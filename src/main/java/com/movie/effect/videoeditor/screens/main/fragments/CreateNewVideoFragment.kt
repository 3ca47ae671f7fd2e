package com.movie.effect.videoeditor.screens.main.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.screens.main.MainContract
import kotlinx.android.synthetic.main.fragment_create_new.*

/**
 * Shown when nothing is saved yet; its button starts choosing a video.
 */
class CreateNewVideoFragment : Fragment() {
    // Assigned in newInstance, or from the activity in onAttach when the system recreates it.
    private lateinit var mainView: MainContract.View

    companion object {
        fun newInstance(view: MainContract.View): CreateNewVideoFragment {
            val fragment = CreateNewVideoFragment()
            fragment.mainView = view
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment the system recreates gets no newInstance call, so it takes its activity's.
        if (!::mainView.isInitialized) mainView = (context as MainActivity).view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_create_new.setOnClickListener {
            mainView.actionChooseVideo()
        }
    }
}
