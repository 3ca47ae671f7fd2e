/*
 * Shows a horizontal list of filters, sends each new pick to FilterView.onChangeFilter, and sends
 * apply and cancel to onApply and onCancel. index is the selected position and indexTemp is the
 * last applied one. Apply copies index into indexTemp, while cancel and onDestroyView copy
 * indexTemp back into index. Because these fields outlive the view, reopening the panel shows the
 * last applied filter and drops any pick that was not applied.
 */
package com.movie.effect.videoeditor.screens.edit.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.screens.edit.EditVideoView
import com.movie.effect.videoeditor.screens.edit.adapters.FilterAdapter
import com.movie.effect.videoeditor.utils.InitData
import com.movie.effect.videoeditor.utils.SpaceItemDecoration
import kotlin.jvm.JvmStatic

class FilterFragment : Fragment() {
    private var view: EditVideoView.FilterView? = null
    private var index = 0
    private var indexTemp = 0

    companion object {
        @JvmStatic
        fun newInstance(view: EditVideoView.FilterView): FilterFragment {
            return FilterFragment().apply {
                this@apply.view = view
            }
        }
    }

    private var adapter: FilterAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_filter,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Takes a snapshot of the selection each time the view is created, so cancel can return to
        // it.
        indexTemp = index
        setupList()
        requireView().findViewById<ImageView>(R.id.iv_apply).setOnClickListener {
            indexTemp = index
            this.view?.onApply()
        }
        requireView().findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            index = indexTemp
            this.view?.onCancel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // For example, if 2 was applied and 5 was picked but the panel closed without applying,
        // index goes back to 2 and the list reopens at 2.
        index = indexTemp
    }

    private fun setupList() {
        requireView().findViewById<RecyclerView>(R.id.rc_filter).apply {
            layoutManager =
                LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }

        requireView().findViewById<RecyclerView>(R.id.rc_filter).apply {
            addItemDecoration(
                SpaceItemDecoration(
                    0,
                    0,
                    this@FilterFragment.resources.getDimensionPixelSize(R.dimen._10sdp),
                    0
                )
            )
        }

        adapter = FilterAdapter(requireContext(), object : FilterAdapter.OnClickFilter {
            override fun onClickItem(pos: Int) {
                // Tapping the item that is already selected does nothing.
                if (index == pos) {
                    return
                }
                // Called before index changes, so the adapter gets both the old and the new
                // position.
                adapter!!.changeStatus(index, pos)
                index = pos
                view?.onChangeFilter(adapter!!.getItem(pos).res)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rc_filter).adapter = adapter
        // The list is built with the current index, and the scroll below brings that item into
        // view.
        adapter?.setListFilter(InitData.initFilters(index))

        requireView().findViewById<RecyclerView>(R.id.rc_filter)
            .scrollToPosition(index)
    }
}
