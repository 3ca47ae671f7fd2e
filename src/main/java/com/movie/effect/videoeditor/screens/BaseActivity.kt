/*
 * Abstract AppCompatActivity base that adds no members of its own.
 */
package com.movie.effect.videoeditor.screens

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
