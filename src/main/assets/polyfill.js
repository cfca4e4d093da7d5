// navigator.bluetooth for the page, on top of AndroidBluetooth.postMessage and the window.*
// callbacks that WebBluetoothProtocol evaluates. Plain ES2017; evaluated at every page start.
(function () {
  'use strict';

  var pending = {};
  var nextCallbackId = 1;
  var bleDevices = {};
  var classicDevices = {};
  var notifying = {};
  var available = false;

  function error(name, message) {
    var e = new Error(message);
    e.name = name;
    return e;
  }

  function post(type, data) {
    return new Promise(function (resolve, reject) {
      var callbackID = nextCallbackId++;
      pending[callbackID] = { resolve: resolve, reject: reject };
      AndroidBluetooth.postMessage(JSON.stringify({ type: type, callbackID: callbackID, data: data }));
    });
  }

  // BleDevice compares UUID.toString(), which is lowercase.
  function uuid(value) {
    return String(value).toLowerCase();
  }

  function toBase64(source) {
    var bytes = ArrayBuffer.isView(source)
      ? new Uint8Array(source.buffer, source.byteOffset, source.byteLength)
      : new Uint8Array(source);
    var text = '';
    for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }

  function toDataView(base64) {
    var text = atob(base64);
    var bytes = new Uint8Array(text.length);
    for (var i = 0; i < text.length; i++) bytes[i] = text.charCodeAt(i);
    return new DataView(bytes.buffer);
  }

  function event(type, fields) {
    return Object.assign(new Event(type), fields);
  }

  class BluetoothRemoteGATTCharacteristic extends EventTarget {
    constructor(service, json) {
      super();
      this.service = service;
      this.uuid = json.uuid;
      this.properties = {};
      for (var key in json.properties) this.properties[key] = !!json.properties[key];
      this.value = null;
    }

    message() {
      return {
        deviceId: this.service.device.id,
        serviceUUID: this.service.uuid,
        characteristicUUID: this.uuid
      };
    }

    startNotifications() {
      var key = this.service.device.id + '/' + this.uuid;
      return post('device:startNotifications', this.message()).then(() => {
        notifying[key] = this;
        return this;
      });
    }

    writeValue(value) {
      var data = Object.assign(this.message(), { value: toBase64(value) });
      return post('device:writeCharacteristicValue', data).then(function () {});
    }
  }

  class BluetoothRemoteGATTService {
    constructor(device, serviceUUID) {
      this.device = device;
      this.uuid = serviceUUID;
    }

    getCharacteristics() {
      var data = { deviceId: this.device.id, serviceUUID: this.uuid };
      return post('device:getCharacteristics', data).then((list) => {
        return list.map((json) => new BluetoothRemoteGATTCharacteristic(this, json));
      });
    }

    getCharacteristic(characteristicUUID) {
      var data = { deviceId: this.device.id, serviceUUID: this.uuid, characteristicUUID: uuid(characteristicUUID) };
      return post('device:getCharacteristic', data).then((json) => new BluetoothRemoteGATTCharacteristic(this, json));
    }
  }

  class BluetoothRemoteGATTServer {
    constructor(device) {
      this.device = device;
      this.connected = false;
    }

    connect() {
      return post('device:connectGATT', { deviceId: this.device.id }).then(() => {
        this.connected = true;
        return this;
      });
    }

    disconnect() {
      this.connected = false;
      post('device:disconnectGATT', { deviceId: this.device.id }).catch(function () {});
    }

    getPrimaryServices() {
      return post('device:getPrimaryServices', { deviceId: this.device.id }).then((uuids) => {
        return uuids.map((serviceUUID) => new BluetoothRemoteGATTService(this.device, serviceUUID));
      });
    }

    getPrimaryService(serviceUUID) {
      var wanted = uuid(serviceUUID);
      return post('device:getPrimaryService', { deviceId: this.device.id }).then((uuids) => {
        if (uuids.indexOf(wanted) < 0) throw error('NotFoundError', 'No service ' + wanted);
        return new BluetoothRemoteGATTService(this.device, wanted);
      });
    }
  }

  class BluetoothDevice extends EventTarget {
    constructor(json) {
      super();
      this.id = json.id;
      this.name = json.name;
      this.gatt = new BluetoothRemoteGATTServer(this);
      bleDevices[this.id] = this;
    }
  }

  class BluetoothClassicDevice extends EventTarget {
    constructor(json) {
      super();
      this.id = json.adress;
      this.name = json.name;
      classicDevices[this.id] = this;
    }

    connect() {
      return post('bluetooth:device:connect', { deviceId: this.id }).then(() => this);
    }

    startRead() {
      return post('bluetooth:device:startRead', { deviceId: this.id }).then(function () {});
    }

    write(value) {
      return post('bluetooth:device:write', { deviceId: this.id, value: toBase64(value) }).then(function () {});
    }
  }

  function bleDevice(json) {
    return bleDevices[json.id] || new BluetoothDevice(json);
  }

  function scanOptions(options) {
    var filters = (options && options.filters) || [];
    return {
      filters: filters.map(function (filter) {
        return Object.assign({}, filter, { services: (filter.services || []).map(uuid) });
      })
    };
  }

  class Bluetooth extends EventTarget {
    constructor() {
      super();
      this.classic = {
        requestDevice: function (options) {
          var filters = (options && options.filters) || [];
          return post('bluetooth:scan', { filters: filters }).then(function (json) {
            if (!json || !json.adress) throw error('NotFoundError', 'No device found');
            return classicDevices[json.adress] || new BluetoothClassicDevice(json);
          });
        }
      };
    }

    requestDevice(options) {
      return post('requestDevice', scanOptions(options)).then(function (json) {
        if (!json || !json.id) throw error('NotFoundError', 'No device found');
        return bleDevice(json);
      });
    }

    requestDevices(options) {
      return post('requestDevices', scanOptions(options)).then(function () {});
    }

    getAvailability() {
      return Promise.resolve(available);
    }

    // Native drops queued and running work without answering it.
    cancel() {
      var callbacks = pending;
      pending = {};
      AndroidBluetooth.postMessage(JSON.stringify({ type: 'cancel', callbackID: nextCallbackId++, data: {} }));
      Object.keys(callbacks).forEach(function (id) {
        callbacks[id].reject(error('AbortError', 'Cancelled'));
      });
    }
  }

  var bluetooth = new Bluetooth();
  navigator.bluetooth = bluetooth;

  window.receiveMessageResponse = function (success, result, callbackID) {
    var callback = pending[callbackID];
    if (!callback) return;
    delete pending[callbackID];
    if (success) callback.resolve(result);
    else callback.reject(error('NetworkError', 'Bluetooth operation failed'));
  };

  window.discoveredNewDeviceNotification = function (json) {
    bluetooth.dispatchEvent(event('advertisementreceived', { device: bleDevice(json) }));
  };

  window.receiveCharacteristicValueNotification = function (deviceId, characteristicUUID, base64) {
    var characteristic = notifying[deviceId + '/' + characteristicUUID];
    if (!characteristic) return;
    characteristic.value = toDataView(base64);
    characteristic.dispatchEvent(event('characteristicvaluechanged'));
  };

  window.receiveBluetoothData = function (deviceId, base64) {
    var device = classicDevices[deviceId];
    if (device) device.dispatchEvent(event('data', { value: toDataView(base64) }));
  };

  window.receiveDeviceDisconnectEvent = function (deviceId) {
    var device = bleDevices[deviceId];
    if (device) {
      device.gatt.connected = false;
      device.dispatchEvent(event('gattserverdisconnected'));
    }
    if (classicDevices[deviceId]) classicDevices[deviceId].dispatchEvent(event('gattserverdisconnected'));
  };

  window.bluetoothStatusHasChanged = function (status) {
    var now = status === 'ON';
    if (now === available) return;
    available = now;
    bluetooth.dispatchEvent(event('availabilitychanged', { value: now }));
  };
})();
