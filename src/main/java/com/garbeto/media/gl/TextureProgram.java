/*
 * Draws a textured full-screen quad with a GLES 2.0 program, either to the current framebuffer or
 * into a DoubleFrameBuffer. After construction, initProgram compiles the shaders and caches the
 * attribute and uniform locations. draw then sets the viewport, feeds the interleaved vertex
 * buffer, uploads the position and texture matrices and binds the texture to unit 0 before drawing
 * a four-vertex triangle strip. renderWithFilter wraps draw with framebuffer binding and an
 * optional ping-pong swap and clear, and returns the target's texture. Every call needs a current
 * GL context on the calling thread.
 */
package com.garbeto.media.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;

import com.garbeto.media.gl.GlMatrix;
import com.garbeto.media.gl.GlUtil;
import com.garbeto.media.render.DoubleFrameBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TextureProgram {
   /**
    * All locations are -1 until initProgram gets a valid program, and a uniform the shader does
    * not declare also stays -1.
    */
   protected int programId = -1;
   protected int positionLocation = -1;
   protected int texCoordLocation = -1;
   private int posMtxLocation = -1;
   private int texMtxLocation = -1;
   protected int textureLocation = -1;
   /**
    * Selects the texture target in bindTexture; shaders used with an external texture must declare
    * a matching sampler type.
    */
   private boolean oesTexture = false;

   /**
    * Both matrices start as identity, and the getters return these same arrays, so edits made
    * through getPosMatrix or getTexMatrix affect every later draw that uses them.
    */
   private float[] texMatrix = GlMatrix.identity();
   private float[] posMatrix = GlMatrix.identity();

   /**
    * Starts as the shared static quad, so unless replaced, its position is rewritten by every
    * instance's draw. Each vertex is five floats, x, y, z then u, v, giving a 20-byte stride with
    * texture coordinates starting at float 3; v is 1 on the top edge and 0 on the bottom.
    */
   protected Buffer vertices = vertexData;
   /**
    * Vertex coordinates in Normalized Device Coordinates, i.e. (-1, -1) is the bottom-left and (1, 1) is the top-right.
    */
   public static Buffer vertexData
      = ByteBuffer.allocateDirect(20 * 4)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
      .put(new float[] {
           -1f, 1.f, 0f, 0f, 1f,
           -1f, -1f, 0f, 0f, 0f,
           1, 1f, 0f, 1f, 1f,
           1, -1f, 0f, 1f, 0f,
      }).position(0);

   private String vertexShaderSource;
   private String fragmentShaderSource;

   /**
    * Shader sources are only stored here and no GL call is made until initProgram, so an instance
    * can be built before a context exists.
    */
   protected TextureProgram(boolean oes, String vertexShader, String fragmentShader) {
      oesTexture = oes;
      vertexShaderSource = vertexShader;
      fragmentShaderSource = fragmentShader;
   }

   public static TextureProgram createDefault() {
      // Transforms the position by uPosMtx and the texture coordinate by uTexMtx, keeping only xy
      // of the latter.
      String vertexShader =
              "attribute vec4 position;\n" +
                      "attribute vec4 inputTextureCoordinate;\n" +
                      "\n" +
                      "uniform   mat4 uPosMtx;\n" +
                      "uniform   mat4 uTexMtx;\n" +
                      "varying   vec2 textureCoordinate;\n" +
                      "void main() {\n" +
                      "  gl_Position = uPosMtx * position;\n" +
                      "  textureCoordinate   = (uTexMtx * inputTextureCoordinate).xy;\n" +
                      "}";
      // Samples a plain 2D texture and writes its RGBA unchanged, which matches creating the
      // program with the OES flag off.
      String fragmentShader =
              "precision mediump float;\n" +
                      "varying vec2 textureCoordinate;\n" +
                      "uniform sampler2D sTexture;\n" +
                      "void main() {\n" +
                      "    vec4 tc = texture2D(sTexture, textureCoordinate);\n" +
                      "    gl_FragColor = vec4(tc.r, tc.g, tc.b, tc.a);\n" +
                      "}";
     return new TextureProgram(false, vertexShader, fragmentShader);
   }

   /// 获取图像在世界中的矩阵
   public float[] getPosMatrix() {
      return posMatrix;
   }

   /// 获取纹理顶点坐标矩阵，在着色器渲染时，通过它来修正纹理顶点坐标
   public float[] getTexMatrix() {
      return texMatrix;
   }

   public void initProgram() {
      programId = GlUtil.createProgram(vertexShaderSource, fragmentShaderSource);
      // A non-positive program id leaves every location at -1.
      if (programId > 0) {
         //获取接口
         positionLocation = GLES20.glGetAttribLocation(programId, "position");
         texCoordLocation = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
         posMtxLocation   = GLES20.glGetUniformLocation(programId, "uPosMtx");
         texMtxLocation   = GLES20.glGetUniformLocation(programId, "uTexMtx");
         textureLocation  = GLES20.glGetUniformLocation(programId, "sTexture");
      }
   }

   public void init() {
      initProgram();
   }

   public void draw(int width, int height, int textureId) {
     draw(width, height, textureId, posMatrix, null);
   }

   public void draw(int width, int height, int textureId, float[] posMtx) {
      draw(width, height, textureId, posMtx, null);
   }

   public void draw(int width, int height, int textureId, float[] posMtx, int[] viewport) {
      // Arrays shorter than four entries are ignored and the whole width × height target is used;
      // with viewport {360, 0, 360, 1280}, only the right half of a 720-wide target is drawn.
      if (null != viewport && viewport.length >= 4) {
         GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
      } else {
         GLES20.glViewport(0, 0, width, height);
      }
      GLES20.glUseProgram(programId);
      //启用属性，准备使用
      GLES20.glEnableVertexAttribArray(positionLocation);
      // On a FloatBuffer the position counts floats, and glVertexAttribPointer reads from the
      // buffer's current position. Position 0 therefore selects x, y, z and position 3 selects u,
      // v of the first vertex, and the 20-byte stride steps from vertex to vertex.
      vertices.position(0);
      GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, (3 + 2) * 4, vertices);

      GLES20.glEnableVertexAttribArray(texCoordLocation);
      vertices.position(3);
      GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, (3 + 2) * 4, vertices);

      // Matrices are uploaded only when the shader declares them, so shaders without these
      // uniforms still draw. The texture matrix always comes from the field, while the position
      // matrix comes from the argument.
      if (texMtxLocation >= 0) {
         // 设置顶点纹理矩阵
         GLES20.glUniformMatrix4fv(texMtxLocation, 1, false, texMatrix, 0);
      }
      if (posMtxLocation >= 0) {
         // 设置顶点矩阵
         GLES20.glUniformMatrix4fv(posMtxLocation, 1, false, posMtx, 0);
      }
      // Must follow glUseProgram, because bindTexture sets the sampler uniform, which applies to
      // the program in use.
      bindTexture(textureId);
      //绘制
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);//注：绘制顺序为左上角-->左下角-->右上角-->右下角
      //用完这些属性，通常都要禁用，免得影响后面的OpenGL操作
      GLES20.glDisableVertexAttribArray(positionLocation);
      GLES20.glDisableVertexAttribArray(texCoordLocation);
   }

   public int renderWithFilter(boolean swapAndClear, DoubleFrameBuffer frameBuffer, int input) {
     return renderWithFilter(swapAndClear, frameBuffer, input, posMatrix, null);
   }

   public int renderWithFilter(boolean swapAndClear, DoubleFrameBuffer frameBuffer, int input, float[] posMtx) {
      return renderWithFilter(swapAndClear, frameBuffer, input, posMtx, null);
   }
 /**
  * 渲染到帧缓冲，返回帧缓冲的纹理
  */
   public int renderWithFilter(boolean swapAndClear, DoubleFrameBuffer frameBuffer, int input, float[] posMtx, int[] viewport) {
      // A null target returns -1 without drawing anything.
      if(null == frameBuffer) {
         return -1;
      }
      // Swapping before bind sends the draw into the other buffer of the pair, so an input texture
      // taken from the previous current buffer is not also the render target; the clear then
      // resets that buffer to opaque black. With swapAndClear false, the draw lands on top of what
      // the current buffer already holds, which lets several viewport draws be composited into one
      // texture.
      if (swapAndClear) {
         frameBuffer.swap();
      }
      frameBuffer.bind();
      if (swapAndClear) {
         GLES20.glClearColor(0, 0, 0, 1.0f);
         GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
      }
      // draw receives the buffer's own size, so without an explicit viewport the whole buffer is
      // covered.
      draw(frameBuffer.getWidth(), frameBuffer.getHeight(), input, posMtx, viewport);
      frameBuffer.unbind();
      // This is the texture of the buffer just drawn into, and it stays current until the next
      // swap.
      return frameBuffer.getTexture();
   }

   public void release() {
      // Deletes the program only; initProgram must run again before this instance draws.
      GLES20.glDeleteProgram(programId);
   }

    /**
     * 绑定图像通道
     */
    protected void bindTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // The external target is used only when the flag is set and the API level is at least 15;
        // otherwise even an OES instance binds GL_TEXTURE_2D.
        if (oesTexture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            //GL_TEXTURE_EXTERNAL_OES多在SurfaceTexture中使用
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        } else {
            //GL_TEXTURE_2D 普通二维纹理
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        }
        //采样器使用纹理单元0
        GLES20.glUniform1i(textureLocation, 0);
    }
}
